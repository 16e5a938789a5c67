/*
 * Converts the identifiers in one column of the editor's table into another identifier format by
 * looking each one up in a MySQL database, then writes the first match into a target column or
 * appends it to the row. The constructor opens one JDBC connection from stored preferences. run
 * picks a SQL string from the source and target formats, prepares it, and hands it to a row loop.
 * That loop binds each row's key, reads the first result, and substitutes the marker "--UD--" when
 * nothing usable comes back. Each loop refreshes the row on the UI thread through the shared row
 * field and stops on cancel; run closes the connection when it ends, so an instance serves one
 * run.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.DBFormat;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.PreferenceManager;
import com.mysql.jdbc.PreparedStatement;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Implements IRunnableWithProgress so the lookup runs under a progress monitor that gets one unit
 * of work per table row and can be cancelled between rows.
 */
public class SwitchDbFormatRunnable implements IRunnableWithProgress
{
	/**
	 * Task name passed to beginTask by every row loop.
	 */
	private final String TITLE = "Switch database identifiers";

	/**
	 * Supplies the table model and the viewer in which each processed row is refreshed.
	 */
	private CSVEditor csvEditor = null;
	/**
	 * Index of the key cell read from every row; it must be a valid index in every row of the
	 * model, or get throws.
	 */
	private int columnFrom = -1;
	/**
	 * Cell overwritten with the result when no new column name is set; append mode never reads it.
	 */
	private int columnTo = -1;
	/**
	 * Together with formatTo, this is the pair that run switches on to choose both the SQL string
	 * and the row loop.
	 */
	private DBFormat formatFrom = null;
	private DBFormat formatTo = null;
	/**
	 * Null or empty means overwrite columnTo; any other value makes each looked-up row get its
	 * result added as a new last cell.
	 */
	private String newColumnName = null;
	/**
	 * The editor's rows, each a list of cell strings indexed by column; the loops change these
	 * lists in place rather than building new ones.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<ArrayList<String>> model = null;
	/**
	 * Row currently being processed, shared with the UI-thread runnable that reads it to refresh
	 * that row in the viewer.
	 */
	private ArrayList<String> row = null;
	/**
	 * Groups thousands in the progress text, so 12345 prints as "12,345" under a locale that uses
	 * a comma separator.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	private boolean debug = false;

	/**
	 * Opened by either constructor and closed in run's finally block; every statement is prepared
	 * from it.
	 */
	private Connection connection = null;

	/**
	 * Built from the ssh_host and DB_PIPELINE preferences when the instance is created, so a
	 * preference change only reaches instances made afterwards; missing keys become empty strings.
	 */
	private final String DB_SERVER = "jdbc:mysql://" + PreferenceManager.getInstance().get("ssh_host", "") + "/" + PreferenceManager.getInstance().get("DB_PIPELINE", "");
	/**
	 * Credentials come from preferences at construction, default to empty strings, and are passed
	 * straight to DriverManager.
	 */
	private final String DB_USER = PreferenceManager.getInstance().get("DB_USER", "");
	private final String DB_PASS = PreferenceManager.getInstance().get("DB_PASS", "");

	/**
	 * Each lookup has one placeholder bound to the row's key and compares it with LIKE, so a key
	 * containing % or _ acts as a pattern; the loops keep only the first returned row.
	 */
	private final String queryGiRnaToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
	private final String queryGiRnaToGiProtein = "SELECT protein_gi FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";

	private final String queryGiNucleotideToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
	private final String queryGiNucleotideToGiProtein = "SELECT protein_gi FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";

	private final String queryGiProteinToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE protein_gi LIKE ?";
	private final String queryGiProteinToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE protein_gi LIKE ?";

	/**
	 * Accession lookups run through accessionToAccession or accessionToGi, which append ".%" to
	 * unversioned keys so LIKE matches every version.
	 */
	private final String queryAccessionRnaToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";
	private final String queryAccessionRnaToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

	private final String queryAccessionNucleotideToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";
	private final String queryAccessionNucleotideToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

	private final String queryAccessionProteinToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE protein_accession LIKE ?";
	private final String queryAccessionProteinToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE protein_accession LIKE ?";

	/**
	 * Paired with accessionToGi in run, so these also get the version wildcard on the key.
	 */
	private final String queryAccessionRnaToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";
	private final String queryAccessionRnaToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";
	private final String queryAccessionRnaToGiProtein = "SELECT protein_gi FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

	private final String queryAccessionNucleotideToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";
	private final String queryAccessionNucleotideToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";
	private final String queryAccessionNucleotideToGiProtein = "SELECT protein_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

	private final String queryAccessionProteinToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE protein_accession LIKE ?";
	private final String queryAccessionProteinToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE protein_accession LIKE ?";
	private final String queryAccessionProteinToGiProtein = "SELECT protein_gi FROM gene2accession WHERE protein_accession LIKE ?";

	/**
	 * Run by giToAccession, which leaves the row untouched when executeQuery yields no result set
	 * but writes "--UD--" when the set is empty.
	 */
	private final String queryGiRnaToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
	private final String queryGiRnaToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
	private final String queryGiRnaToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";

	private final String queryGiNucleotideToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
	private final String queryGiNucleotideToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
	private final String queryGiNucleotideToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";

	private final String queryGiProteinToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE protein_gi LIKE ?";
	private final String queryGiProteinToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE protein_gi LIKE ?";
	private final String queryGiProteinToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE protein_gi LIKE ?";

	/**
	 * GeneID lookups reuse the generic loops through giToGeneId and accessionToGeneId, since each
	 * selects a single column.
	 */
	private final String queryGiRnaToGeneId = "SELECT GeneID FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
	private final String queryGiNucleotideToGeneId = "SELECT GeneID FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
	private final String queryGiProteinToGeneId = "SELECT GeneID FROM gene2accession WHERE protein_gi LIKE ?";

	private final String queryAccessionRnaToGeneId = "SELECT GeneID FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";
	private final String queryAccessionNucleotideToGeneId = "SELECT GeneID FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";
	private final String queryAccessionProteinToGeneId = "SELECT GeneID FROM gene2accession WHERE protein_accession LIKE ?";

	/**
	 * Gene id keys are bound as given, with no wildcard added, and go through giToGi.
	 */
	private final String queryGeneIdToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE GeneID LIKE ?";
	private final String queryGeneIdToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE GeneID LIKE ?";
	private final String queryGeneIdToGiProtein = "SELECT protein_gi FROM gene2accession WHERE GeneID LIKE ?";

	private final String queryGeneIdToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE GeneID LIKE ?";
	private final String queryGeneIdToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE GeneID LIKE ?";
	private final String queryGeneIdToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE GeneID LIKE ?";

	/**
	 * Uses = rather than LIKE, so the GeneID must match exactly; run pairs it with geneIdToSymbol.
	 */
	private final String queryGeneIdToSymbol = "SELECT Symbol FROM `gene_info` WHERE GeneID=?";
	/**
	 * Reverse of the query above, but with LIKE, so the symbol is matched as a pattern.
	 */
	private final String querySymbolToGeneId = "SELECT GeneID FROM `gene_info` WHERE Symbol LIKE ?";

	/**
	 * giToUniprot prefixes each key with "g" before binding it here.
	 */
	private final String queryGiToUniprot = "SELECT uniprot FROM gi2uniprot WHERE gi LIKE ?";
	/**
	 * Shared by all three gi targets in run's UNIPROT branch, so the chosen gi kind does not
	 * change the query.
	 */
	private final String queryUniprotToGi = "SELECT gi FROM gi2uniprot WHERE uniprot LIKE ?";
	private final String queryUniprotToAccession = "";

	/**
	 * Symbol lookups join gene_info to gene2accession on GeneId and keep only gene_info rows with
	 * the fixed tax_id; some strings separate clauses with tabs instead of spaces, which SQL
	 * treats the same.
	 */
	private final String queryGiRnaToSymbol = "SELECT gi.Symbol" + "\tFROM `gene_info` AS gi" + " JOIN gene2accession AS ga" + " ON ga.GeneId=gi.GeneId" + "\tWHERE ga.RNA_nucleotide_gi LIKE ?"
			+ " AND gi.tax_id=9606";
	private final String queryGiNucleotideToSymbol = "SELECT gi.Symbol" + " FROM `gene_info` AS gi" + " JOIN gene2accession AS ga" + " ON ga.GeneId=gi.GeneId" + " WHERE ga.genomic_nucleotide_gi LIKE ?"
			+ " AND gi.tax_id=9606";
	private final String queryGiProteinToSymbol = "SELECT gi.Symbol" + " FROM `gene_info` AS gi" + " JOIN gene2accession AS ga" + " ON ga.GeneId=gi.GeneId" + "\tWHERE ga.protein_gi LIKE ?"
			+ " AND gi.tax_id=9606";

	private final String queryAccessionRnaToSymbol = "SELECT gi.Symbol" + " FROM `gene_info` AS gi" + " JOIN gene2accession AS ga" + " ON ga.GeneId=gi.GeneId" + " WHERE ga.RNA_nucleotide_accession LIKE ?"
			+ " AND gi.tax_id=9606";
	private final String queryAccessionNucleotideToSymbol = "SELECT gi.Symbol" + " FROM `gene_info` AS gi" + " JOIN gene2accession AS ga" + " ON ga.GeneId=gi.GeneId"
			+ " WHERE ga.genomic_nucleotide_accession LIKE ?" + " AND gi.tax_id=9606";
	private final String queryAccessionProteinToSymbol = "SELECT gi.Symbol" + " FROM `gene_info` AS gi" + " JOIN gene2accession AS ga" + " ON ga.GeneId=gi.GeneId"
			+ " WHERE ga.protein_accession LIKE ?" + " AND gi.tax_id=9606";

	/**
	 * The reverse symbol lookups carry no tax_id filter, so a symbol present under several taxa
	 * can match any of them, and only the first row returned is used.
	 */
	private final String querySymbolToGiRna = "SELECT ga.RNA_nucleotide_gi FROM gene2accession AS ga" + " JOIN gene_info AS gi ON gi.GeneID=ga.GeneID" + " WHERE gi.Symbol LIKE ?";
	private final String querySymbolToGiNucleotide = "SELECT ga.genomic_nucleotide_gi FROM gene2accession AS ga" + "\tJOIN gene_info AS gi ON gi.GeneID=ga.GeneID" + "\tWHERE gi.Symbol LIKE ?";
	private final String querySymbolToGiProtein = "SELECT ga.protein_gi FROM gene2accession AS ga" + " JOIN gene_info AS gi ON gi.GeneID=ga.GeneID" + " WHERE gi.Symbol LIKE ?";

	private final String querySymbolToAccessionRna = "SELECT ga.RNA_nucleotide_accession" + " FROM gene2accession AS ga" + " JOIN gene_info AS gi ON gi.GeneID=ga.GeneID" + " WHERE gi.Symbol LIKE ?";
	private final String querySymbolToAccessionNucleotide = "SELECT ga.genomic_nucleotide_accession" + " FROM gene2accession AS ga" + " JOIN gene_info AS gi ON gi.GeneID=ga.GeneID" + " WHERE gi.Symbol LIKE ?";
	private final String querySymbolToAccessionProtein = "SELECT ga.protein_accession" + " FROM gene2accession AS ga" + " JOIN gene_info AS gi ON gi.GeneID=ga.GeneID" + " WHERE gi.Symbol LIKE ?";

	/**
	 * Returns id, evidence, term and category for every GO row joined through GeneID, with the key
	 * matched against the RNA, genomic and protein identifier columns.
	 */
	private final String queryAccessionToGo = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category" + " FROM gene2go AS go" + " JOIN gene2accession AS ga ON ga.GeneID=go.GeneID"
			+ " WHERE ga.RNA_nucleotide_accession LIKE ?" + " OR ga.genomic_nucleotide_accession LIKE ?" + " OR ga.protein_accession LIKE ?";
	private final String queryGiToGo = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category" + " FROM gene2go AS go" + " JOIN gene2accession AS ga ON ga.GeneID=go.GeneID"
			+ " WHERE ga.RNA_nucleotide_gi LIKE ?" + " OR ga.genomic_nucleotide_gi LIKE ?" + " OR ga.protein_gi LIKE ?";

	private final HashMap<String, Float> MAP_WEIGHTS = new HashMap<String, Float>()
	{
		{
			this.put("EXP", 1.f);
			this.put("IDA", 1.f);
			this.put("IPI", 1.f);
			this.put("IMP", 1.f);
			this.put("IGI", 1.f);
			this.put("IEP", 1.f);
			this.put("ISS", 0.8f);
			this.put("ISO", 0.8f);
			this.put("ISA", 0.8f);
			this.put("ISM", 0.8f);
			this.put("IGC", 0.7f);
			this.put("RCA", 0.9f);
			this.put("TAS", 0.9f);
			this.put("NAS", 0.8f);
			this.put("IC", 0.9f);
			this.put("ND", 0.5f);
			this.put("IEA", 0.7f);
			this.put("NR", 0.f);
		}
	};

	/**
	 * Evidence codes in priority order; getBestMap tries them front to back and returns the first
	 * one present in a group.
	 */
	private final String[] ARRAY_EV =
	{ "EXP", "IDA", "IPI", "IMP", "IGI", "IEP", "ISS", "ISO", "ISA", "ISM", "IGC", "RCA", "TAS", "NAS", "IC", "ND", "IEA", "NR" };

	/**
	 * Loads the MySQL driver class so DriverManager can find it, then opens the connection at
	 * once, so a missing driver or failed login reaches the caller before run; newColumnName stays
	 * null, so results overwrite columnTo.
	 */
	@SuppressWarnings("unchecked")
	public SwitchDbFormatRunnable(CSVEditor csvEditor, int columnFrom, int columnTo, DBFormat formatFrom, DBFormat formatTo) throws ClassNotFoundException, SQLException
	{
		this.csvEditor = csvEditor;
		this.columnFrom = columnFrom;
		this.columnTo = columnTo;
		this.formatFrom = formatFrom;
		this.formatTo = formatTo;
		this.newColumnName = null;
		// The cast is unchecked, so a wrong element type only shows up when a loop reads a cell as
		// a String.
		this.model = (ArrayList<ArrayList<String>>) this.csvEditor.getModel();

		// Registers the driver with DriverManager; throws ClassNotFoundException when the driver
		// class is not on the classpath.
		Class.forName("com.mysql.jdbc.Driver");
		this.connection = DriverManager.getConnection(this.DB_SERVER, this.DB_USER, this.DB_PASS);

		if (debug)
		{
			System.out.println("column from: " + columnFrom);
			System.out.println("column to: " + columnTo);
			System.out.println("format from: " + formatFrom);
			System.out.println("format to: " + formatTo);
		}
	}

	/**
	 * Same as the five-argument constructor, except that a non-empty newColumnName makes every
	 * loop append the result to each row it looks up instead of overwriting columnTo.
	 */
	@SuppressWarnings("unchecked")
	public SwitchDbFormatRunnable(CSVEditor csvEditor, int columnFrom, int columnTo, DBFormat formatFrom, DBFormat formatTo, String newColumnName) throws ClassNotFoundException, SQLException
	{
		this.csvEditor = csvEditor;
		this.columnFrom = columnFrom;
		this.columnTo = columnTo;
		this.formatFrom = formatFrom;
		this.formatTo = formatTo;
		this.newColumnName = newColumnName;
		this.model = (ArrayList<ArrayList<String>>) this.csvEditor.getModel();

		Class.forName("com.mysql.jdbc.Driver");
		this.connection = DriverManager.getConnection(this.DB_SERVER, this.DB_USER, this.DB_PASS);
	}

	/**
	 * Prepares the statement for the chosen format pair and passes it to the matching loop, which
	 * closes it; every exception comes out wrapped in InvocationTargetException, including the
	 * InterruptedException thrown on cancel.
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		try
		{
			// Outer switch on the source format, inner switch on the target; equal formats and the
			// listed incompatible pairs throw SwitchDbIncompatibleFormats before any row is
			// touched.
			switch (this.formatFrom)
			{
				case GI_RNA:
					switch (this.formatTo)
					{
						case GI_RNA:
							// Converting a column to its own format is rejected rather than
							// copied.
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case GI_NUCLEOTIDE:
							// The cast to the MySQL driver's PreparedStatement holds only for a
							// connection from that driver; otherwise the ClassCastException is
							// wrapped like any other error.
							giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToGiNucleotide), monitor);
							break;
						case GI_PROTEIN:
							giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToGiProtein), monitor);
							break;
						case ACCESSION_RNA:
							giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToAccessionRna), monitor);
							break;
						case ACCESSION_NUCLEOTIDE:
							giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToAccessionNucleotide), monitor);
							break;
						case ACCESSION_PROTEIN:
							giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToAccessionProtein), monitor);
							break;
						case GENE_ID:
							giToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToGeneId), monitor);
							break;
						case GENE_SYMBOL:
							// Symbol targets use the joined queries but the same single-value loop
							// as the gi conversions.
							giToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToSymbol), monitor);
							break;
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
					}
					break;
				case GI_NUCLEOTIDE:
					switch (this.formatTo)
					{
						case GI_RNA:
							giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToGiRna), monitor);
							break;
						case GI_NUCLEOTIDE:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case GI_PROTEIN:
							giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToGiProtein), monitor);
							break;
						case ACCESSION_RNA:
							giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToAccessionRna), monitor);
							break;
						case ACCESSION_NUCLEOTIDE:
							giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToAccessionNucleotide), monitor);
							break;
						case ACCESSION_PROTEIN:
							giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToAccessionProtein), monitor);
							break;
						case GENE_ID:
							giToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToGeneId), monitor);
							break;
						case GENE_SYMBOL:
							giToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToSymbol), monitor);
							break;
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						
					}
					break;
				case GI_PROTEIN:
					switch (this.formatTo)
					{
						case GI_RNA:
							giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToGiRna), monitor);
							break;
						case GI_NUCLEOTIDE:
							giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToGiNucleotide), monitor);
							break;
						case GI_PROTEIN:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case ACCESSION_RNA:
							giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToAccessionRna), monitor);
							break;
						case ACCESSION_NUCLEOTIDE:
							giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToAccessionNucleotide), monitor);
							break;
						case ACCESSION_PROTEIN:
							giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToAccessionProtein), monitor);
							break;
						case GENE_ID:
							giToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToGeneId), monitor);
							break;
						case GENE_SYMBOL:
							giToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToSymbol), monitor);
							break;
						// Protein gi keys are the one route to UniProt in this switch; they go
						// through giToUniprot, which adds the "g" prefix.
						case UNIPROT:
							giToUniprot((PreparedStatement) this.connection.prepareStatement(this.queryGiToUniprot), monitor);
							break;
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
					}
					break;
				// Accession sources go to accessionToGi or accessionToAccession so that
				// unversioned keys get the version wildcard.
				case ACCESSION_RNA:
					switch (this.formatTo)
					{
						case GI_RNA:
							accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToGiRna), monitor);
							break;
						case GI_NUCLEOTIDE:
							accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToGiNucleotide), monitor);
							break;
						case GI_PROTEIN:
							accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToGiProtein), monitor);
							break;
						case ACCESSION_RNA:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case ACCESSION_NUCLEOTIDE:
							accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToAccessionNucleotide), monitor);
							break;
						case ACCESSION_PROTEIN:
							accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToAccessionProtein), monitor);
							break;
						case GENE_ID:
							accessionToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToGeneId), monitor);
							break;
						case GENE_SYMBOL:
							accessionToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToSymbol), monitor);
							break;
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						
					}
					break;
				case ACCESSION_NUCLEOTIDE:
					switch (this.formatTo)
					{
						case GI_RNA:
							accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToGiRna), monitor);
							break;
						case GI_NUCLEOTIDE:
							accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToGiNucleotide), monitor);
							break;
						case GI_PROTEIN:
							accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToGiProtein), monitor);
							break;
						case ACCESSION_RNA:
							accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToAccessionRna), monitor);
							break;
						case ACCESSION_NUCLEOTIDE:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case ACCESSION_PROTEIN:
							accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToAccessionProtein), monitor);
							break;
						case GENE_ID:
							accessionToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToGeneId), monitor);
							break;
						case GENE_SYMBOL:
							accessionToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToSymbol), monitor);
							break;
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						
					}
					break;
				case ACCESSION_PROTEIN:
					switch (this.formatTo)
					{
						case GI_RNA:
							accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToGiRna), monitor);
							break;
						case GI_NUCLEOTIDE:
							accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToGiNucleotide), monitor);
							break;
						case GI_PROTEIN:
							accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToGiProtein), monitor);
							break;
						case ACCESSION_RNA:
							accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToAccessionRna), monitor);
							break;
						case ACCESSION_NUCLEOTIDE:
							accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToAccessionNucleotide), monitor);
							break;
						case ACCESSION_PROTEIN:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case GENE_ID:
							accessionToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToGeneId), monitor);
							break;
						case GENE_SYMBOL:
							accessionToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToSymbol), monitor);
							break;
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						
					}
					break;
				case GENE_ID:
					switch (this.formatTo)
					{
						case GI_RNA:
							geneIdToGi((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToGiRna), monitor);
							break;
						case GI_NUCLEOTIDE:
							geneIdToGi((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToGiNucleotide), monitor);
							break;
						case GI_PROTEIN:
							geneIdToGi((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToGiProtein), monitor);
							break;
						case ACCESSION_RNA:
							geneIdToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToAccessionRna), monitor);
							break;
						case ACCESSION_NUCLEOTIDE:
							geneIdToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToAccessionNucleotide), monitor);
							break;
						case ACCESSION_PROTEIN:
							geneIdToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToAccessionProtein), monitor);
							break;
						case GENE_ID:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case GENE_SYMBOL:
							// Runs the exact-match GeneID query, so a partial gene id finds no
							// symbol.
							geneIdToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToSymbol), monitor);
							break;
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						
					}
					break;
				case GENE_SYMBOL:
					switch (this.formatTo)
					{
						case GI_RNA:
							symbolToGi((PreparedStatement) this.connection.prepareStatement(this.querySymbolToGiRna), monitor);
							break;
						case GI_NUCLEOTIDE:
							symbolToGi((PreparedStatement) this.connection.prepareStatement(this.querySymbolToGiNucleotide), monitor);
							break;
						case GI_PROTEIN:
							symbolToGi((PreparedStatement) this.connection.prepareStatement(this.querySymbolToGiProtein), monitor);
							break;
						case ACCESSION_RNA:
							symbolToAccession((PreparedStatement) this.connection.prepareStatement(this.querySymbolToAccessionRna), monitor);
							break;
						case ACCESSION_NUCLEOTIDE:
							symbolToAccession((PreparedStatement) this.connection.prepareStatement(this.querySymbolToAccessionNucleotide), monitor);
							break;
						case ACCESSION_PROTEIN:
							symbolToAccession((PreparedStatement) this.connection.prepareStatement(this.querySymbolToAccessionProtein), monitor);
							break;
						case GENE_ID:
							symbolToGeneId((PreparedStatement) this.connection.prepareStatement(this.querySymbolToGeneId), monitor);
							break;
						case GENE_SYMBOL:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						
					}
					break;
				// Every gi target runs the same uniprot-to-gi string, so GI_RNA, GI_NUCLEOTIDE and
				// GI_PROTEIN give the same result here.
				case UNIPROT:
					switch (this.formatTo)
					{
						case GI_RNA:
							uniprotToGi((PreparedStatement) this.connection.prepareStatement(this.queryUniprotToGi), monitor);
							break;
						case GI_NUCLEOTIDE:
							uniprotToGi((PreparedStatement) this.connection.prepareStatement(this.queryUniprotToGi), monitor);
							break;
						case GI_PROTEIN:
							uniprotToGi((PreparedStatement) this.connection.prepareStatement(this.queryUniprotToGi), monitor);
							break;
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
						
					}
					break;
			}
		} catch (Exception e)
		{
			// Callers see incompatible formats, SQL errors and cancellation alike, as the cause of
			// an InvocationTargetException.
			throw new InvocationTargetException(e);
		} finally
		{
			try
			{
				// The connection is closed on every exit path, so running the same instance again
				// would use a closed connection.
				this.connection.close();
			} catch (SQLException e)
			{
				// A failure to close is only printed, so it does not replace the exception already
				// leaving run.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Generic single-value loop: for each row with a usable key it binds the key, takes column 1
	 * of the first result row, and writes that value or "--UD--". Rows whose key is null, empty or
	 * "--UD--" stay unchanged and, in append mode, get no new cell; unlike the other loops, this
	 * one also writes "--UD--" when no result set comes back.
	 */
	private void giToGi(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		try
		{
			// One unit of work per row, matching the worked(1) call at the end of each iteration.
			monitor.beginTask(this.TITLE, this.model.size());
			int counter = 1;
			for (int i = 0; i < this.model.size(); i++)
			{
				this.row = this.model.get(i);
				String key = this.row.get(this.columnFrom);
				// Counter is 1-based, so the third of 1200 rows shows "Reading row (3/1,200)".
				monitor.subTask("Reading row (" + this.decimalFormat.format(counter++) + "/" + this.decimalFormat.format(this.model.size()) + ")");
				// Keys that are null, empty or the "--UD--" marker are not queried, so earlier
				// misses are not looked up again.
				if (key != null && key.length() > 0 && !key.equals("--UD--"))
				{
					stmt.setString(1, key);
					ResultSet rs = stmt.executeQuery();
					// Default used when the query returns no row, or returns a null or empty
					// value.
					String output = "--UD--";
					if (rs != null && rs.next())
					{
						output = rs.getString(1);
						if (output == null || output.length() == 0)
						{
							output = "--UD--";
						}
					}
					// Overwrite mode needs columnTo to exist in the row; append mode adds the
					// result after the last cell and ignores columnTo.
					if (this.newColumnName == null || this.newColumnName.length() == 0)
					{
						this.row.set(this.columnTo, output);
					}
					else
					{
						this.row.add(output);
					}
				}
				// syncExec blocks until the UI thread has refreshed the row, so the shared row
				// field cannot move on before update reads it; SWT viewers may only be touched on
				// the UI thread.
				this.csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Passing null properties refreshes the whole row element; in this
							// loop a failure is printed and processing continues.
							SwitchDbFormatRunnable.this.csvEditor.getTableViewer().update(SwitchDbFormatRunnable.this.row, null);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				monitor.worked(1);
				// Cancellation is checked only after the row has been written and refreshed, so no
				// row is left half processed and rows already converted stay converted.
				if (monitor.isCanceled())
				{
					throw new InterruptedException();
				}
			}
		} finally
		{
			// The statement is closed and the task ended even on cancel or SQL error; the
			// connection itself is closed later by run.
			stmt.close();
			monitor.done();
		}
	}

	/**
	 * Same loop as giToGi, except that it writes nothing when executeQuery returns null, while a
	 * result set with no rows still yields "--UD--".
	 */
	private void giToAccession(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		try
		{
			monitor.beginTask(this.TITLE, this.model.size());
			int counter = 1;
			for (int i = 0; i < this.model.size(); i++)
			{
				this.row = this.model.get(i);
				String key = this.row.get(this.columnFrom);
				monitor.subTask("Reading row (" + this.decimalFormat.format(counter++) + "/" + this.decimalFormat.format(this.model.size()) + ")");
				if (key != null && key.length() > 0 && !key.equals("--UD--"))
				{
					stmt.setString(1, key);
					ResultSet rs = stmt.executeQuery();
					if (rs != null)
					{
						// Only the first returned row is used; any further matches for the same
						// key are ignored.
						if (rs.next())
						{
							String output = rs.getString(1);
							if (output == null || output.length() == 0)
							{
								output = "--UD--";
							}
							if (this.newColumnName == null || this.newColumnName.length() == 0)
							{
								this.row.set(this.columnTo, output);
							}
							else
							{
								this.row.add(output);
							}
						}
						else
						{
							if (this.newColumnName == null || this.newColumnName.length() == 0)
							{
								this.row.set(this.columnTo, "--UD--");
							}
							else
							{
								this.row.add("--UD--");
							}
						}
					}
				}
				this.csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable()
				{
					@Override
					public void run()
					{
						// No try/catch here, unlike giToGi, so an exception thrown by the viewer
						// update leaves syncExec.
						SwitchDbFormatRunnable.this.csvEditor.getTableViewer().update(SwitchDbFormatRunnable.this.row, null);
					}
				});
				monitor.worked(1);
				if (monitor.isCanceled())
				{
					throw new InterruptedException();
				}
			}
		} finally
		{
			stmt.close();
			monitor.done();
		}
	}

	/**
	 * The statement already selects GeneID, so converting a gi to a gene id needs nothing beyond
	 * the generic single-value loop.
	 */
	private void giToGeneId(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		giToGi(stmt, monitor);
	}

	/**
	 * Gene id keys go through giToGi as given, with no wildcard appended.
	 */
	private void geneIdToGi(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		giToGi(stmt, monitor);
	}

	/**
	 * Delegates to accessionToGi so accession keys get the ".%" version wildcard before the GeneID
	 * lookup.
	 */
	private void accessionToGeneId(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		accessionToGi(stmt, monitor);
	}

	/**
	 * Reuses giToGi, so a gene id with no accession row still gets "--UD--" in its target cell.
	 */
	private void geneIdToAccession(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		giToGi(stmt, monitor);
	}

	/**
	 * Single-value loop over the joined symbol query; the first symbol returned wins.
	 */
	private void giToSymbol(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		giToGi(stmt, monitor);
	}

	/**
	 * Symbol keys go through giToGi unchanged, with no wildcard added.
	 */
	private void symbolToGi(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		giToGi(stmt, monitor);
	}

	/**
	 * Accession keys keep the version wildcard by going through accessionToGi.
	 */
	private void accessionToSymbol(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		accessionToGi(stmt, monitor);
	}

	/**
	 * Uses giToAccession, so symbols are bound as given, without the accession version wildcard.
	 */
	private void symbolToAccession(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		giToAccession(stmt, monitor);
	}

	/**
	 * Runs the exact GeneID match query through the generic loop.
	 */
	private void geneIdToSymbol(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		giToGi(stmt, monitor);
	}

	/**
	 * Generic loop over the symbol-to-GeneID query; the first GeneID returned is written.
	 */
	private void symbolToGeneId(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		giToGi(stmt, monitor);
	}

	/**
	 * UniProt keys are bound as given; "g" prefixing happens only in the other direction, in
	 * giToUniprot.
	 */
	private void uniprotToGi(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		giToGi(stmt, monitor);
	}
	
	/**
	 * Collects all GO annotations for each row's key and keeps one per GO term, chosen by evidence
	 * code through getBestMap. The kept annotations are written as one semicolon-terminated string
	 * such as "[P] GO:1:x(IDA);[F] GO:2:y(IEA);" into the target cell.
	 */
	private void giToGo(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		try
		{
			monitor.beginTask(this.TITLE, this.model.size());
			int counter = 1;
			ArrayList<HashMap<String, String>> listGoMaps = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < this.model.size(); i++)
			{
				this.row = this.model.get(i);
				String key = this.row.get(this.columnFrom);
				// A fresh list per row, so annotations from one key never carry over to the next
				// row.
				listGoMaps = new ArrayList<HashMap<String, String>>();
				StringBuilder builderGo = new StringBuilder();
				monitor.subTask("Reading row (" + this.decimalFormat.format(counter++) + "/" + this.decimalFormat.format(this.model.size()) + ")");
				if (key != null && key.length() > 0 && !key.equals("--UD--"))
				{
					stmt.setString(1, key);
					ResultSet rs = stmt.executeQuery();
					if (rs != null)
					{
						while(rs.next())
						{
							final String goId = rs.getString(1);
							final String goEvidence = rs.getString(2);
							final String goTerm = rs.getString(3);
							final String goCategory = rs.getString(4);
							
							// Only annotations whose four fields are all non-empty are kept.
							if(goId.length()>0 && goEvidence.length()>0 && (goTerm.length()>0 & goCategory.length()>0))
							{
								// Each annotation becomes a map keyed id, ev, term and category,
								// which are the keys the sorts and the output read.
								listGoMaps.add(new HashMap<String, String>(){{
									this.put("id", goId);
									this.put("ev", goEvidence);
									this.put("term", goTerm);
									this.put("category", goCategory);
								}});
							}
						}
						// Sort by GO term name
						Collections.sort(listGoMaps, new Comparator<HashMap<String,String>>()
						{
							@Override
							public int compare(HashMap<String, String> o1, HashMap<String, String> o2)
							{
								// Comparison uses case-sensitive String order, so terms that
								// differ only in case form separate groups.
								return o1.get("term").compareTo(o2.get("term"));
							}
						});
						
						// bestGoMaps receives one winner per term; currentGoMaps holds the run of
						// entries that share currentTerm.
						ArrayList<HashMap<String, String>> bestGoMaps = new ArrayList<HashMap<String, String>>();
						ArrayList<HashMap<String, String>> currentGoMaps = new ArrayList<HashMap<String, String>>();
						String currentTerm = null;
						// Keep one entry per GO term, the one with the preferred evidence code
						for (int j=0; j<listGoMaps.size(); j++)
						{
							// Trace: sorted entries A(IEA), A(IDA), B(ND) form groups [A,A] and
							// [B]; getBestMap picks A(IDA) because IDA comes before IEA in
							// ARRAY_EV, and then B(ND).
							final String term = listGoMaps.get(j).get("term");
							// The first entry starts the first group.
							if(currentTerm == null)
							{
								currentGoMaps.add(listGoMaps.get(j));
							}
							else
							{
								if(currentTerm.equals(term))
								{
									currentGoMaps.add(listGoMaps.get(j));
								}
								else
								{
									// A change of term closes the previous group: its winner is
									// kept only if one of its evidence codes appears in ARRAY_EV,
									// and a new group starts with this entry.
									HashMap<String, String> bestMap = this.getBestMap(currentGoMaps);
									if(bestMap != null)
									{
										bestGoMaps.add(this.getBestMap(currentGoMaps));
									}
									currentGoMaps = new ArrayList<HashMap<String, String>>();
									currentGoMaps.add(listGoMaps.get(j));
								}
							}
							currentTerm = term;
						}
						// The last group is never closed inside the loop, so it is resolved here;
						// with no annotations the group is empty and getBestMap returns null.
						HashMap<String, String> bestMap = this.getBestMap(currentGoMaps);
						if(bestMap != null)
						{
							bestGoMaps.add(bestMap);
						}
						
						if(bestGoMaps != null && bestGoMaps.size()>1)
						{
							for (HashMap<String, String> m : bestGoMaps)
							{
								// Each entry is written as the category's first letter in
								// brackets, then id, term and evidence; category "Process", id
								// "GO:1", term "x" and evidence "IDA" give "[P] GO:1:x(IDA);".
								builderGo.append("[" + m.get("category").charAt(0) + "] " + m.get("id")+":"+m.get("term")+"("+m.get("ev")+");");
							}
						}
						else
						{
							builderGo.append("--UD--");
						}
						
						// Same overwrite-or-append rule as the single-value loops.
						if(this.newColumnName == null || this.newColumnName.length() == 0)
						{
							this.row.set(this.columnTo, builderGo.toString());
						}
						else
						{
							this.row.add(builderGo.toString());
						}
					}
				}
				this.csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable()
				{
					@Override
					public void run()
					{
						SwitchDbFormatRunnable.this.csvEditor.getTableViewer().update(SwitchDbFormatRunnable.this.row, null);
					}
				});
				monitor.worked(1);
				if (monitor.isCanceled())
				{
					throw new InterruptedException();
				}
			}
		} finally
		{
			stmt.close();
			monitor.done();
		}
	}

	/**
	 * Loop for accession keys: like giToAccession, but it first turns an unversioned accession
	 * into a LIKE pattern that covers every version.
	 */
	private void accessionToGi(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		try
		{
			monitor.beginTask(this.TITLE, this.model.size());
			int counter = 1;
			for (int i = 0; i < this.model.size(); i++)
			{
				this.row = this.model.get(i);
				String key = this.row.get(this.columnFrom);
				// Accessions without a version suffix match any version
				if(key!=null && key.length()>0 && !key.equals("--UD--") && !key.matches("^.+\\.\\d+$")){
					// Trace: "AB0001" becomes "AB0001.%" and matches "AB0001.3"; "AB0001.3"
					// already ends in a dot and digits, so it is bound unchanged.
					key += ".%";
				}
				monitor.subTask("Reading row (" + this.decimalFormat.format(counter++) + "/" + this.decimalFormat.format(this.model.size()) + ")");
				// The marker check is repeated after the suffix is added; a key that became a
				// pattern still passes it.
				if (key != null && key.length() > 0 && !key.equals("--UD--"))
				{
					stmt.setString(1, key);
					ResultSet rs = stmt.executeQuery();
					if (rs != null)
					{
						if (rs.next())
						{
							String output = rs.getString(1);
							if (output == null || output.length() == 0)
							{
								output = "--UD--";
							}
							if (this.newColumnName == null || this.newColumnName.length() == 0)
							{
								this.row.set(this.columnTo, output);
							}
							else
							{
								this.row.add(output);
							}
						}
						else
						{
							if (this.newColumnName == null || this.newColumnName.length() == 0)
							{
								this.row.set(this.columnTo, "--UD--");
							}
							else
							{
								this.row.add("--UD--");
							}
						}
					}
				}
				this.csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable()
				{
					@Override
					public void run()
					{
						SwitchDbFormatRunnable.this.csvEditor.getTableViewer().update(SwitchDbFormatRunnable.this.row, null);
					}
				});
				monitor.worked(1);
				if (monitor.isCanceled())
				{
					throw new InterruptedException();
				}
			}
		} finally
		{
			stmt.close();
			monitor.done();
		}
	}

	/**
	 * Same steps as accessionToGi; run uses this loop for accession-to-accession pairs.
	 */
	private void accessionToAccession(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		try
		{
			monitor.beginTask(this.TITLE, this.model.size());
			int counter = 1;
			for (int i = 0; i < this.model.size(); i++)
			{
				this.row = this.model.get(i);
				String key = this.row.get(this.columnFrom);
				// Accessions without a version suffix match any version
				if(key!=null && key.length()>0 && !key.equals("--UD--") && !key.matches("^.+\\.\\d+$")){
					// "AB0001" is bound as "AB0001.%", so the first row of any version supplies
					// the result.
					key += ".%";
				}
				monitor.subTask("Reading row (" + this.decimalFormat.format(counter++) + "/" + this.decimalFormat.format(this.model.size()) + ")");
				if (key != null && key.length() > 0 && !key.equals("--UD--"))
				{
					stmt.setString(1, key);
					ResultSet rs = stmt.executeQuery();
					if (rs != null)
					{
						if (rs.next())
						{
							String output = rs.getString(1);
							if (output == null || output.length() == 0)
							{
								output = "--UD--";
							}
							if (this.newColumnName == null || this.newColumnName.length() == 0)
							{
								this.row.set(this.columnTo, output);
							}
							else
							{
								this.row.add(output);
							}
						}
						else
						{
							if (this.newColumnName == null || this.newColumnName.length() == 0)
							{
								this.row.set(this.columnTo, "--UD--");
							}
							else
							{
								this.row.add("--UD--");
							}
						}
					}
				}
				this.csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable()
				{
					@Override
					public void run()
					{
						SwitchDbFormatRunnable.this.csvEditor.getTableViewer().update(SwitchDbFormatRunnable.this.row, null);
					}
				});
				monitor.worked(1);
				if (monitor.isCanceled())
				{
					throw new InterruptedException();
				}
			}
		} finally
		{
			stmt.close();
			monitor.done();
		}
	}

	/**
	 * Loop for protein gi to UniProt; it differs from giToAccession only in how the key is
	 * prepared before binding.
	 */
	private void giToUniprot(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException
	{
		try
		{
			monitor.beginTask(this.TITLE, this.model.size());
			int counter = 1;
			for (int i = 0; i < this.model.size(); i++)
			{
				this.row = this.model.get(i);
				String key = this.row.get(this.columnFrom);
				// Every non-empty key that does not start with 'g' gets a "g" prefix, so "12345"
				// becomes "g12345" while "g12345" is kept as it is.
				if(key != null && key.length() > 0 && key.charAt(0) != 'g')
				{
					key = "g" + key;
				}
				monitor.subTask("Reading row (" + this.decimalFormat.format(counter++) + "/" + this.decimalFormat.format(this.model.size()) + ")");
				if (key != null && key.length() > 0 && !key.equals("--UD--"))
				{
					stmt.setString(1, key);
					ResultSet rs = stmt.executeQuery();
					if (rs != null)
					{
						// The first matching UniProt entry is written; later matches are ignored.
						if (rs.next())
						{
							String output = rs.getString(1);
							if (output == null || output.length() == 0)
							{
								output = "--UD--";
							}
							if (this.newColumnName == null || this.newColumnName.length() == 0)
							{
								this.row.set(this.columnTo, output);
							}
							else
							{
								this.row.add(output);
							}
						}
						else
						{
							if (this.newColumnName == null || this.newColumnName.length() == 0)
							{
								this.row.set(this.columnTo, "--UD--");
							}
							else
							{
								this.row.add("--UD--");
							}
						}
					}
				}
				this.csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable()
				{
					@Override
					public void run()
					{
						SwitchDbFormatRunnable.this.csvEditor.getTableViewer().update(SwitchDbFormatRunnable.this.row, null);
					}
				});
				monitor.worked(1);
				if (monitor.isCanceled())
				{
					throw new InterruptedException();
				}
			}
		} finally
		{
			stmt.close();
			monitor.done();
		}
	}
	
	/**
	 * From one group of same-term annotations, picks the entry whose evidence code comes earliest
	 * in ARRAY_EV. Returns null for an empty group, or when none of the group's codes is in
	 * ARRAY_EV. Sorts the caller's list in place.
	 */
	private HashMap<String, String> getBestMap(ArrayList<HashMap<String, String>> equalMaps)
	{
		HashMap<String, String> bestMap = new HashMap<String, String>();
		//Sort ASC
		Collections.sort(equalMaps, new Comparator<HashMap<String,String>>()
		{
			@Override
			public int compare(HashMap<String, String> o1, HashMap<String, String> o2)
			{
				// Ascending order by evidence code is required by the binary search below, which
				// compares with the same String ordering.
				return o1.get("ev").compareTo(o2.get("ev"));
			}
		});
		
		// Evidence codes are tried in the order of ARRAY_EV
		for (final String ev : ARRAY_EV)
		{
			// binarySearch compares each map's ev with the wanted code; when several entries share
			// that code, any one of them may be returned.
			int res = Collections.binarySearch(equalMaps, ev, new Comparator()
			{
				@Override
				public int compare(Object o1, Object o2)
				{
					return ((HashMap<String, String>)o1).get("ev").compareTo((String)o2);
				}
			});
			
			// A non-negative index means the code is present; negative results encode an insertion
			// point and are skipped.
			if(res>=0)
			{
				return equalMaps.get(res);
			}
		}
		// Reached when the group is empty or holds only codes outside ARRAY_EV; giToGo then drops
		// that term.
		return null;
	}

	/**
	 * Thrown from run when the chosen pair of formats has no conversion, and reaches the caller
	 * wrapped in InvocationTargetException.
	 */
	public class SwitchDbIncompatibleFormats extends Exception
	{
		private String message;

		public SwitchDbIncompatibleFormats(String message)
		{
			this.message = message;
		}

		/**
		 * Returns the stored text; no Exception constructor receives the message, so this override
		 * is the only source of the text.
		 */
		@Override
		public String getMessage()
		{
			return this.message;
		}
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
}
