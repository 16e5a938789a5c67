/*
 * Converts the identifiers in one column of the open CSV table from one database format to
 * another, row by row, by querying the pipeline database and writing each answer into a target
 * column. The run method picks an SQL template from the source and target formats and hands it to
 * one of a few row loops. The other private converters only forward to those loops, so the loop
 * chosen decides how keys and results are rewritten. Each loop walks the shared model, keeps the
 * current row in a field for the UI-thread refresh, and marks rows without an answer as "--UD--".
 * The caller gets any failure from run, cancellation included, as an InvocationTargetException.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.DBFormat;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SwitchDbFormatHTTPRunnable implements IRunnableWithProgress {

	/**
	 * Task name passed to beginTask by every loop.
	 */
	private final String TITLE = "Switch database identifiers";

	/**
	 * Supplies the row model, the table viewer refreshed after each row, and the shell whose
	 * display runs that refresh.
	 */
	private CSVEditor csvEditor;

	/**
	 * Indexes into each row list: the key is read from columnFrom and the result is written to
	 * columnTo. Both constructors replace the -1 defaults.
	 */
	private int columnFrom = -1;
	private int columnTo = -1;

	/**
	 * Together these choose the SQL template and row loop in run; equal values are rejected there.
	 */
	private DBFormat formatFrom;
	private DBFormat formatTo;
	/**
	 * Read only by giToGo. When null or empty, the result overwrites columnTo; otherwise it is
	 * appended as a new last cell of the row.
	 */
	private String newColumnName;

	/**
	 * Rows of the editor's model, changed in place through this reference.
	 */
	private List<List<String>> model;
	/**
	 * Row being processed, held in a field because the anonymous Runnable given to syncExec reads
	 * it.
	 */
	private List<String> row;

	/**
	 * Groups thousands for the progress text. For example, 1234 prints as 1,234 with the default
	 * locale's separator.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");

	private boolean debug = false;

	/**
	 * Database login, read once from the preferences when the runnable is built. The host, by
	 * contrast, is read from the ssh_host preference again on every query.
	 */
	private final String DB_USER = PreferenceManager.getInstance().get("DB_USER", "");

	private final String DB_PASS = PreferenceManager.getInstance().get("DB_PASS", "");

	/**
	 * Name of the database the queries run against, taken from the DB_PIPELINE preference.
	 */
	private final String DB_NAME = PreferenceManager.getInstance().get("DB_PIPELINE", "");

	/**
	 * Templates that map one identifier column of gene2accession to another. Each binds one string
	 * parameter compared with LIKE, so a % in the key acts as a wildcard; accessionToGi and
	 * accessionToAccession rely on this.
	 */
	private final String queryGiRnaToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";

	private final String queryGiRnaToGiProtein = "SELECT protein_gi FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";

	private final String queryGiNucleotideToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";

	private final String queryGiNucleotideToGiProtein = "SELECT protein_gi FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";

	private final String queryGiProteinToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE protein_gi LIKE ?";

	private final String queryGiProteinToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE protein_gi LIKE ?";

	private final String queryAccessionRnaToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

	private final String queryAccessionRnaToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

	private final String queryAccessionNucleotideToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

	private final String queryAccessionNucleotideToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

	private final String queryAccessionProteinToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE protein_accession LIKE ?";

	private final String queryAccessionProteinToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE protein_accession LIKE ?";

	private final String queryAccessionRnaToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

	private final String queryAccessionRnaToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

	private final String queryAccessionRnaToGiProtein = "SELECT protein_gi FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

	private final String queryAccessionNucleotideToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

	private final String queryAccessionNucleotideToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

	private final String queryAccessionNucleotideToGiProtein = "SELECT protein_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

	private final String queryAccessionProteinToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE protein_accession LIKE ?";

	private final String queryAccessionProteinToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE protein_accession LIKE ?";

	private final String queryAccessionProteinToGiProtein = "SELECT protein_gi FROM gene2accession WHERE protein_accession LIKE ?";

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
	 * Templates that return the GeneID for a source identifier, followed by those for the reverse
	 * direction.
	 */
	private final String queryGiRnaToGeneId = "SELECT GeneID FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";

	private final String queryGiNucleotideToGeneId = "SELECT GeneID FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";

	private final String queryGiProteinToGeneId = "SELECT GeneID FROM gene2accession WHERE protein_gi LIKE ?";

	private final String queryAccessionRnaToGeneId = "SELECT GeneID FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

	private final String queryAccessionNucleotideToGeneId = "SELECT GeneID FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

	private final String queryAccessionProteinToGeneId = "SELECT GeneID FROM gene2accession WHERE protein_accession LIKE ?";

	private final String queryGeneIdToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE GeneID LIKE ?";

	private final String queryGeneIdToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE GeneID LIKE ?";

	private final String queryGeneIdToGiProtein = "SELECT protein_gi FROM gene2accession WHERE GeneID LIKE ?";

	private final String queryGeneIdToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE GeneID LIKE ?";

	private final String queryGeneIdToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE GeneID LIKE ?";

	private final String queryGeneIdToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE GeneID LIKE ?";

	/**
	 * Exact match on GeneID, unlike the LIKE comparisons used everywhere else.
	 */
	private final String queryGeneIdToSymbol = "SELECT Symbol FROM `gene_info` WHERE GeneID=?";

	private final String querySymbolToGeneId = "SELECT GeneID FROM `gene_info` WHERE Symbol LIKE ?";

	/**
	 * The gi column here is matched against the key as giToUniprot builds it, with a leading g.
	 */
	private final String queryGiToUniprot = "SELECT uniprot FROM gi2uniprot WHERE gi LIKE ?";

	private final String queryUniprotToGi = "SELECT gi FROM gi2uniprot WHERE uniprot LIKE ?";

	private final String queryUniprotToAccession = "";

	/**
	 * Forward symbol lookups join gene_info to gene2accession on GeneID and keep only rows with
	 * one fixed tax_id.
	 */
	private final String queryGiRnaToSymbol = "SELECT gi.Symbol\tFROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId\tWHERE ga.RNA_nucleotide_gi LIKE ? AND gi.tax_id=9606";

	private final String queryGiNucleotideToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId WHERE ga.genomic_nucleotide_gi LIKE ? AND gi.tax_id=9606";

	private final String queryGiProteinToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId\tWHERE ga.protein_gi LIKE ? AND gi.tax_id=9606";

	private final String queryAccessionRnaToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId WHERE ga.RNA_nucleotide_accession LIKE ? AND gi.tax_id=9606";

	private final String queryAccessionNucleotideToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId WHERE ga.genomic_nucleotide_accession LIKE ? AND gi.tax_id=9606";

	private final String queryAccessionProteinToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId WHERE ga.protein_accession LIKE ? AND gi.tax_id=9606";

	/**
	 * Reverse symbol lookups have no tax_id filter, so a symbol can match rows of any taxon, and
	 * the loops use only the first returned row.
	 */
	private final String querySymbolToGiRna = "SELECT ga.RNA_nucleotide_gi FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";

	private final String querySymbolToGiNucleotide = "SELECT ga.genomic_nucleotide_gi FROM gene2accession AS ga\tJOIN gene_info AS gi ON gi.GeneID=ga.GeneID\tWHERE gi.Symbol LIKE ?";

	private final String querySymbolToGiProtein = "SELECT ga.protein_gi FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";

	private final String querySymbolToAccessionRna = "SELECT ga.RNA_nucleotide_accession FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";

	private final String querySymbolToAccessionNucleotide = "SELECT ga.genomic_nucleotide_accession FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";

	private final String querySymbolToAccessionProtein = "SELECT ga.protein_accession FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";

	/**
	 * GO queries select the ID, evidence code, term and category for each matching gene, which are
	 * the four columns giToGo expects per result row.
	 */
	private final String queryAccessionToGo = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category FROM gene2go AS go JOIN gene2accession AS ga ON ga.GeneID=go.GeneID WHERE ga.RNA_nucleotide_accession LIKE ? OR ga.genomic_nucleotide_accession LIKE ? OR ga.protein_accession LIKE ?";

	private final String queryGiToGo = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category FROM gene2go AS go JOIN gene2accession AS ga ON ga.GeneID=go.GeneID WHERE ga.RNA_nucleotide_gi LIKE ? OR ga.genomic_nucleotide_gi LIKE ? OR ga.protein_gi LIKE ?";

	/**
	 * Weight for each GO evidence code, from 1.0 for the first six codes down to 0.0 for NR.
	 * getBestMap ranks codes by ARRAY_EV order, not by these weights.
	 */
	private final Map<String, Float> MAP_WEIGHTS = new HashMap<String, Float>() {
		{
			put("EXP", 1.0f);
			put("IDA", 1.0f);
			put("IPI", 1.0f);
			put("IMP", 1.0f);
			put("IGI", 1.0f);
			put("IEP", 1.0f);
			put("ISS", 0.8f);
			put("ISO", 0.8f);
			put("ISA", 0.8f);
			put("ISM", 0.8f);
			put("IGC", 0.7f);
			put("RCA", 0.9f);
			put("TAS", 0.9f);
			put("NAS", 0.8f);
			put("IC", 0.9f);
			put("ND", 0.5f);
			put("IEA", 0.7f);
			put("NR", 0.0f);
		}
	};

	/**
	 * Evidence codes in order of preference for getBestMap: an earlier code beats any later one,
	 * whatever its weight. For example, ISS (weight 0.8) beats IC (weight 0.9) because ISS comes
	 * first.
	 */
	private final String[] ARRAY_EV = { "EXP", "IDA", "IPI", "IMP", "IGI", "IEP", "ISS", "ISO", "ISA", "ISM", "IGC",
			"RCA", "TAS", "NAS", "IC", "ND", "IEA", "NR" };

	/**
	 * Builds a runnable that overwrites columnTo; newColumnName stays null, so giToGo also writes
	 * in place.
	 */
	public SwitchDbFormatHTTPRunnable(CSVEditor csvEditor, int columnFrom, int columnTo, DBFormat formatFrom,
			DBFormat formatTo) {
		this.csvEditor = csvEditor;
		this.columnFrom = columnFrom;
		this.columnTo = columnTo;
		this.formatFrom = formatFrom;
		this.formatTo = formatTo;
		this.newColumnName = null;

		// Unchecked cast. If a row is not a List<String>, the ClassCastException appears only
		// later, when a loop reads that row.
		this.model = (List<List<String>>) csvEditor.getModel();

		if (debug) {

			System.out.println("column from: " + columnFrom);
			System.out.println("column to: " + columnTo);
			System.out.println("format from: " + formatFrom);
			System.out.println("format to: " + formatTo);
		}
	}

	/**
	 * Same as the other constructor but keeps newColumnName, so giToGo appends its result instead
	 * of overwriting columnTo.
	 */
	public SwitchDbFormatHTTPRunnable(CSVEditor csvEditor, int columnFrom, int columnTo, DBFormat formatFrom,
			DBFormat formatTo, String newColumnName) {
		this.csvEditor = csvEditor;
		this.columnFrom = columnFrom;
		this.columnTo = columnTo;
		this.formatFrom = formatFrom;
		this.formatTo = formatTo;
		this.newColumnName = newColumnName;

		this.model = (List<List<String>>) csvEditor.getModel();
	}

	/**
	 * Dispatches first on the source format, then on the target format, to one loop with the
	 * matching template. Equal formats and unsupported pairs throw SwitchDbIncompatibleFormats
	 * before any row is read. Every exception raised inside, including the InterruptedException a
	 * loop throws on cancel, is rethrown wrapped in InvocationTargetException.
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		try {
			switch (formatFrom) {
			case GI_RNA:
				switch (formatTo) {
				case GI_RNA:
					throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
				case GI_NUCLEOTIDE:
					giToGi(queryGiRnaToGiNucleotide, monitor);
					break;
				case GI_PROTEIN:
					giToGi(queryGiRnaToGiProtein, monitor);
					break;
				case ACCESSION_RNA:
					giToAccession(queryGiRnaToAccessionRna, monitor);
					break;
				case ACCESSION_NUCLEOTIDE:
					giToAccession(queryGiRnaToAccessionNucleotide, monitor);
					break;
				case ACCESSION_PROTEIN:
					giToAccession(queryGiRnaToAccessionProtein, monitor);
					break;
				case GENE_ID:
					giToGeneId(queryGiRnaToGeneId, monitor);
					break;
				case GENE_SYMBOL:
					giToSymbol(queryGiRnaToSymbol, monitor);
					break;
				// Among GI sources, only GI_PROTEIN has a UniProt mapping.
				case UNIPROT:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case INTERPRO:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				}
				break;
			case GI_NUCLEOTIDE:
				switch (formatTo) {
				case GI_RNA:
					giToGi(queryGiNucleotideToGiRna, monitor);
					break;
				case GI_NUCLEOTIDE:
					throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
				case GI_PROTEIN:
					giToGi(queryGiNucleotideToGiProtein, monitor);
					break;
				case ACCESSION_RNA:
					giToAccession(queryGiNucleotideToAccessionRna, monitor);
					break;
				case ACCESSION_NUCLEOTIDE:
					giToAccession(queryGiNucleotideToAccessionNucleotide, monitor);
					break;
				case ACCESSION_PROTEIN:
					giToAccession(queryGiNucleotideToAccessionProtein, monitor);
					break;
				case GENE_ID:
					giToGeneId(queryGiNucleotideToGeneId, monitor);
					break;
				case GENE_SYMBOL:
					giToSymbol(queryGiNucleotideToSymbol, monitor);
					break;
				case UNIPROT:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case INTERPRO:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				}
				break;
			case GI_PROTEIN:
				switch (formatTo) {
				case GI_RNA:
					giToGi(queryGiProteinToGiRna, monitor);
					break;
				case GI_NUCLEOTIDE:
					giToGi(queryGiProteinToGiNucleotide, monitor);
					break;
				case GI_PROTEIN:
					throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
				case ACCESSION_RNA:
					giToAccession(queryGiProteinToAccessionRna, monitor);
					break;
				case ACCESSION_NUCLEOTIDE:
					giToAccession(queryGiProteinToAccessionNucleotide, monitor);
					break;
				case ACCESSION_PROTEIN:
					giToAccession(queryGiProteinToAccessionProtein, monitor);
					break;
				case GENE_ID:
					giToGeneId(queryGiProteinToGeneId, monitor);
					break;
				case GENE_SYMBOL:
					giToSymbol(queryGiProteinToSymbol, monitor);
					break;
				case UNIPROT:
					// The only route to UniProt. giToUniprot prefixes each key with g so it
					// matches gi2uniprot.
					giToUniprot(queryGiToUniprot, monitor);
					break;
				case INTERPRO:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				}
				break;
			case ACCESSION_RNA:
				switch (formatTo) {
				case GI_RNA:
					accessionToGi(queryAccessionRnaToGiRna, monitor);
					break;
				case GI_NUCLEOTIDE:
					accessionToGi(queryAccessionRnaToGiNucleotide, monitor);
					break;
				case GI_PROTEIN:
					accessionToGi(queryAccessionRnaToGiProtein, monitor);
					break;
				case ACCESSION_RNA:
					throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
				case ACCESSION_NUCLEOTIDE:
					accessionToAccession(queryAccessionRnaToAccessionNucleotide, monitor);
					break;
				case ACCESSION_PROTEIN:
					accessionToAccession(queryAccessionRnaToAccessionProtein, monitor);
					break;
				case GENE_ID:
					accessionToGeneId(queryAccessionRnaToGeneId, monitor);
					break;
				case GENE_SYMBOL:
					accessionToSymbol(queryAccessionRnaToSymbol, monitor);
					break;
				case UNIPROT:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case INTERPRO:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				}
				break;
			case ACCESSION_NUCLEOTIDE:
				switch (formatTo) {
				case GI_RNA:
					accessionToGi(queryAccessionNucleotideToGiRna, monitor);
					break;
				case GI_NUCLEOTIDE:
					accessionToGi(queryAccessionNucleotideToGiNucleotide, monitor);
					break;
				case GI_PROTEIN:
					accessionToGi(queryAccessionNucleotideToGiProtein, monitor);
					break;
				case ACCESSION_RNA:
					accessionToAccession(queryAccessionNucleotideToAccessionRna, monitor);
					break;
				case ACCESSION_NUCLEOTIDE:
					throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
				case ACCESSION_PROTEIN:
					accessionToAccession(queryAccessionNucleotideToAccessionProtein, monitor);
					break;
				case GENE_ID:
					accessionToGeneId(queryAccessionNucleotideToGeneId, monitor);
					break;
				case GENE_SYMBOL:
					accessionToSymbol(queryAccessionNucleotideToSymbol, monitor);
					break;
				case UNIPROT:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case INTERPRO:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				}
				break;
			case ACCESSION_PROTEIN:
				switch (formatTo) {
				case GI_RNA:
					accessionToGi(queryAccessionProteinToGiRna, monitor);
					break;
				case GI_NUCLEOTIDE:
					accessionToGi(queryAccessionProteinToGiNucleotide, monitor);
					break;
				case GI_PROTEIN:
					accessionToGi(queryAccessionProteinToGiProtein, monitor);
					break;
				case ACCESSION_RNA:
					accessionToAccession(queryAccessionProteinToAccessionRna, monitor);
					break;
				case ACCESSION_NUCLEOTIDE:
					accessionToAccession(queryAccessionProteinToAccessionNucleotide, monitor);
					break;
				case ACCESSION_PROTEIN:
					throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
				case GENE_ID:
					accessionToGeneId(queryAccessionProteinToGeneId, monitor);
					break;
				case GENE_SYMBOL:
					accessionToSymbol(queryAccessionProteinToSymbol, monitor);
					break;
				case UNIPROT:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case INTERPRO:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				}
				break;
			case GENE_ID:
				switch (formatTo) {
				case GI_RNA:
					geneIdToGi(queryGeneIdToGiRna, monitor);
					break;
				case GI_NUCLEOTIDE:
					geneIdToGi(queryGeneIdToGiNucleotide, monitor);
					break;
				case GI_PROTEIN:
					geneIdToGi(queryGeneIdToGiProtein, monitor);
					break;
				case ACCESSION_RNA:
					geneIdToAccession(queryGeneIdToAccessionRna, monitor);
					break;
				case ACCESSION_NUCLEOTIDE:
					geneIdToAccession(queryGeneIdToAccessionNucleotide, monitor);
					break;
				case ACCESSION_PROTEIN:
					geneIdToAccession(queryGeneIdToAccessionProtein, monitor);
					break;
				case GENE_ID:
					throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
				case GENE_SYMBOL:
					geneIdToSymbol(queryGeneIdToSymbol, monitor);
					break;
				case UNIPROT:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case INTERPRO:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				}
				break;

			case GENE_SYMBOL:
				switch (formatTo) {
				case GI_RNA:
					symbolToGi(querySymbolToGiRna, monitor);
					break;
				case GI_NUCLEOTIDE:
					symbolToGi(querySymbolToGiNucleotide, monitor);
					break;
				case GI_PROTEIN:
					symbolToGi(querySymbolToGiProtein, monitor);
					break;
				case ACCESSION_RNA:
					symbolToAccession(querySymbolToAccessionRna, monitor);
					break;
				case ACCESSION_NUCLEOTIDE:
					symbolToAccession(querySymbolToAccessionNucleotide, monitor);
					break;
				case ACCESSION_PROTEIN:
					symbolToAccession(querySymbolToAccessionProtein, monitor);
					break;
				case GENE_ID:
					symbolToGeneId(querySymbolToGeneId, monitor);
					break;
				case GENE_SYMBOL:
					throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
				case UNIPROT:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case INTERPRO:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				}
				break;
			case UNIPROT:
				switch (formatTo) {
				// All three GI targets share one query, so the written value is the same
				// gi2uniprot result whichever GI kind was requested.
				case GI_RNA:
					uniprotToGi(queryUniprotToGi, monitor);
					break;
				case GI_NUCLEOTIDE:
					uniprotToGi(queryUniprotToGi, monitor);
					break;
				case GI_PROTEIN:
					uniprotToGi(queryUniprotToGi, monitor);
					break;
				case ACCESSION_RNA:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case ACCESSION_NUCLEOTIDE:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case ACCESSION_PROTEIN:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case GENE_ID:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case GENE_SYMBOL:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				case UNIPROT:
					throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
				case INTERPRO:
					throw new SwitchDbIncompatibleFormats("Incompatible formats");
				}
				break;
			// An INTERPRO source matches no conversion and leaves the table unchanged.
			case INTERPRO:
				break;
			}
		} catch (Exception e) {
			throw new InvocationTargetException(e);
		}
	}

	/**
	 * Generic lookup loop, also used by the gene ID, symbol and UniProt converters. For each row
	 * it queries with the key from columnFrom and takes the first cell of the first data row. It
	 * strips a leading g from an all-digit value and writes the result to columnTo. A blank or
	 * "--UD--" key, a null result, or a result with no data row all give "--UD--".
	 */
	private void giToGi(String stmt, IProgressMonitor monitor) throws InterruptedException {

		try {

			// One work unit per model row. The done() call in the finally block ends the task even
			// when a row throws or the user cancels.
			monitor.beginTask(TITLE, model.size());

			int counter = 1;

			for (int i = 0; i < model.size(); i++) {
				this.row = model.get(i);

				// A row shorter than columnFrom + 1 throws here, outside any catch, and ends the
				// whole conversion.
				String key = this.row.get(columnFrom);

				// Shows text such as "Reading row (1,234/5,000)"; counter starts at 1 while i
				// starts at 0.
				monitor.subTask("Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");

				String value = "--UD--";

				// Blank keys and keys already marked "--UD--" skip the query, and "--UD--" is
				// still written to columnTo.
				if (key != null && key.length() > 0 && !key.equals("--UD--")) {
					// The single key is bound as a string parameter, type "s", to the template's
					// placeholder.
					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

					if (rs != null) {
						try {
							// First data row follows the header row; a GI kept as "g" + number loses its "g"
							value = rs.get(1).get(0).replaceFirst("^g(\\d+)$", "$1");
							// Example: "g1234" becomes "1234", while "12ab" is left unchanged. An
							// empty first cell falls back to the marker.
							if (value == null || value.length() == 0) {
								value = "--UD--";
							}
						} catch (Exception ex) {
							// Also reached when rs holds only its header row, because rs.get(1)
							// then throws.
							value = "--UD--";
						}
					}
				}
				try {
					// A row too short for columnTo throws here and is left unchanged, and the loop
					// goes on to the next row.
					this.row.set(this.columnTo, value);
				} catch (Exception e) {
					// Unexpected error
				}
				// syncExec runs the viewer refresh on the display's thread and blocks until it
				// finishes, so the row field still refers to this row when update reads it.
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});
				monitor.worked(1);
				// Cancellation is checked only after the current row has been written and
				// refreshed, so that row keeps its new value.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {

			monitor.done();
		}
	}

	/**
	 * Same loop as giToGi, but the first result cell is written exactly as returned, without
	 * removing a leading g. symbolToAccession uses it too.
	 */
	private void giToAccession(String query, IProgressMonitor monitor) throws InterruptedException {

		try {

			monitor.beginTask(TITLE, model.size());

			int counter = 1;

			for (int i = 0; i < model.size(); i++) {

				this.row = model.get(i);
				String key = this.row.get(columnFrom);
				monitor.subTask("Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");

				String value = "--UD--";

				if (key != null && key.length() > 0 && !key.equals("--UD--")) {
					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(query, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

					if (rs != null) {
						try {

							value = rs.get(1).get(0);

							if (value == null || value.length() == 0) {
								value = "--UD--";
							}
						} catch (Exception ex) {
							value = "--UD--";
						}
					}
				}
				try {
					this.row.set(this.columnTo, value);
				} catch (Exception e) {
					// Unexpected error
				}
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});
				monitor.worked(1);

				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {

			monitor.done();
		}
	}

	/**
	 * The GeneID result passes through giToGi's pattern, which changes only values of the form g
	 * followed by digits.
	 */
	private void giToGeneId(String query, IProgressMonitor monitor) throws InterruptedException {
		giToGi(query, monitor);
	}

	private void geneIdToGi(String query, IProgressMonitor monitor) throws InterruptedException {
		giToGi(query, monitor);
	}

	/**
	 * Accession sources go through accessionToGi so that a key without a version gets the .%
	 * wildcard.
	 */
	private void accessionToGeneId(String query, IProgressMonitor monitor) throws InterruptedException {
		accessionToGi(query, monitor);
	}

	/**
	 * Uses giToGi rather than giToAccession, so the accession result passes through the
	 * g-stripping pattern. Only values of g plus digits are altered.
	 */
	private void geneIdToAccession(String query, IProgressMonitor monitor) throws InterruptedException {
		giToGi(query, monitor);
	}

	private void giToSymbol(String query, IProgressMonitor monitor) throws InterruptedException {
		giToGi(query, monitor);
	}

	private void symbolToGi(String query, IProgressMonitor monitor) throws InterruptedException {
		giToGi(query, monitor);
	}

	/**
	 * Uses accessionToGi for its version wildcard on the key.
	 */
	private void accessionToSymbol(String query, IProgressMonitor monitor) throws InterruptedException {
		accessionToGi(query, monitor);
	}

	/**
	 * Symbols are queried without any rewriting of the key, and the accession is written as
	 * returned.
	 */
	private void symbolToAccession(String query, IProgressMonitor monitor) throws InterruptedException {
		giToAccession(query, monitor);
	}

	private void geneIdToSymbol(String query, IProgressMonitor monitor) throws InterruptedException {
		giToGi(query, monitor);
	}

	private void symbolToGeneId(String query, IProgressMonitor monitor) throws InterruptedException {
		giToGi(query, monitor);
	}

	/**
	 * The key is used as given. giToGi strips the leading g from a result such as g1234, which
	 * reverses the prefix that giToUniprot adds to its keys.
	 */
	private void uniprotToGi(String query, IProgressMonitor monitor) throws InterruptedException {
		giToGi(query, monitor);
	}

	/**
	 * Fills each row with the GO annotations of its key, one entry per distinct term. For each
	 * term it keeps the annotation whose evidence code ranks first in ARRAY_EV. Entries are
	 * grouped by sorting on term and scanning runs of equal terms, and each run goes to
	 * getBestMap. Unlike the other loops, it leaves rows with a blank or "--UD--" key untouched,
	 * and it appends instead of overwriting when newColumnName is set.
	 */
	private void giToGo(String stmt, IProgressMonitor monitor) throws InterruptedException {

		try {

			monitor.beginTask(TITLE, model.size());

			int counter = 1;

			List<Map<String, String>> listGoMaps = new ArrayList<Map<String, String>>();

			for (int i = 0; i < model.size(); i++) {

				this.row = model.get(i);
				String key = this.row.get(columnFrom);
				// A fresh list and builder for each row keep one key's annotations from mixing
				// with the previous row's.
				listGoMaps = new ArrayList<Map<String, String>>();
				StringBuilder builderGo = new StringBuilder();

				monitor.subTask("Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");

				if (key != null && key.length() > 0 && !key.equals("--UD--")) {

					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

					// Index 0 is the header row, so data starts at 1. A null rs throws here and
					// ends the conversion.
					for (int m = 1; m < rs.size(); m++) {

						List<String> row = rs.get(m);

						// Only result rows with exactly the four selected columns become maps; any
						// others are dropped.
						if (row.size() == 4) {

							// This row shadows the field this.row; the field is the one written
							// further down.
							listGoMaps.add(new HashMap<String, String>() {
								{
									put("id", row.get(0));
									put("ev", row.get(1));
									put("term", row.get(2));
									put("category", row.get(3));
								}
							});
						}
					}

					// Sorting by term puts equal terms next to each other, so the scan below can
					// group them in one pass. A null term makes the sort throw.
					Collections.sort(listGoMaps, new Comparator<Map<String, String>>() {

						@Override
						public int compare(Map<String, String> o1, Map<String, String> o2) {
							return o1.get("term").compareTo(o2.get("term"));
						}
					});
					// bestGoMaps collects one map per distinct term, in term order; currentGoMaps
					// holds the run currently being scanned.
					List<Map<String, String>> bestGoMaps = new ArrayList<Map<String, String>>();
					List<Map<String, String>> currentGoMaps = new ArrayList<Map<String, String>>();
					String currentTerm = null;
					// Example: terms sorted as [a, a, b] with evidence [IEA, IDA, TAS] form the
					// groups {a: IEA, IDA} and {b: TAS}. getBestMap then picks IDA for a and TAS
					// for b.
					for (int j = 0; j < listGoMaps.size(); j++) {
						String term = listGoMaps.get(j).get("term");
						if (currentTerm == null) {
							currentGoMaps.add(listGoMaps.get(j));
						} else if (currentTerm.equals(term)) {
							currentGoMaps.add(listGoMaps.get(j));

						} else {
							// A run of equal terms has ended. Its best map is kept before a new
							// run starts with the current entry.
							Map<String, String> bestMap = getBestMap(currentGoMaps);
							if (bestMap != null) {
								bestGoMaps.add(getBestMap(currentGoMaps));
							}
							// current terms changed
							currentGoMaps = new ArrayList<Map<String, String>>();
							currentGoMaps.add(listGoMaps.get(j));
						}
						currentTerm = term;
					}

					// The last run is never closed inside the loop, so it is resolved here. With
					// no result rows, currentGoMaps is empty and getBestMap returns null.
					Map<String, String> bestMap = getBestMap(currentGoMaps);
					if (bestMap != null) {
						bestGoMaps.add(bestMap);
					}

					// Entries are written only when at least two terms survive; with zero or one
					// term the cell becomes "--UD--". Each entry reads like "[P] GO:1:x(IDA);" for
					// category "Process", id "GO:1", term "x" and evidence "IDA".
					if (bestGoMaps != null && bestGoMaps.size() > 1) {
						for (Map<String, String> m : bestGoMaps) {
							builderGo.append("[" + m.get("category").charAt(0) + "] " + m.get("id") + ":" + m.get("term") + "(" + m.get("ev") + ");");
						}
					} else {
						builderGo.append("--UD--");
					}

					try {
						// Without a new column name, the result overwrites columnTo. With one, it
						// is appended, so each queried row grows by one cell while rows with
						// skipped keys do not.
						if (newColumnName == null || newColumnName.length() == 0) {
							this.row.set(this.columnTo, builderGo.toString());
						} else {
							this.row.add(builderGo.toString());
						}

					} catch (Exception e) {
						// Unexpected error
					}
				}
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {

			monitor.done();
		}
	}

	/**
	 * Like giToGi but without stripping the g. The key is widened to match any version when it
	 * lacks a .number suffix. Used for accession sources toward GI, GeneID and symbol.
	 */
	private void accessionToGi(String stmt, IProgressMonitor monitor) throws InterruptedException {

		try {

			monitor.beginTask(TITLE, model.size());

			int counter = 1;

			for (int i = 0; i < model.size(); i++) {

				this.row = model.get(i);

				String key = this.row.get(columnFrom);
				// Accessions without a version suffix match any version
				if (key != null && key.length() > 0 && !key.matches("^.+\\.\\d+$")) {
					// Example: "AB123" becomes "AB123.%" and matches "AB123.1" or "AB123.2", while
					// "AB123.4" is used as it is.
					key = key + ".%";
				}

				monitor.subTask("Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");

				String value = "--UD--";

				if (key != null && key.length() > 0 && !key.equals("--UD--")) {

					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

					if (rs != null) {
						try {

							// Only the first returned row is used, so when several versions match,
							// the one chosen depends on the order in which the database returns
							// rows.
							value = rs.get(1).get(0);

							if (value == null || value.length() == 0) {
								value = "--UD--";
							}
						} catch (Exception ex) {
							value = "--UD--";
						}
					}
				}
				try {
					this.row.set(this.columnTo, value);
				} catch (Exception e) {
					// Unexpected error
				}
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});

				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {

			monitor.done();
		}
	}

	/**
	 * Same steps as accessionToGi. A null rs is not tested first, but the NullPointerException it
	 * causes is caught and gives "--UD--".
	 */
	private void accessionToAccession(String stmt, IProgressMonitor monitor) throws InterruptedException {

		try {

			monitor.beginTask(TITLE, model.size());

			int counter = 1;

			for (int i = 0; i < model.size(); i++) {

				this.row = model.get(i);

				String key = this.row.get(columnFrom);
				// Accessions without a version suffix match any version
				if (key != null && key.length() > 0 && !key.matches("^.+\\.\\d+$")) {
					key = key + ".%";
				}

				monitor.subTask("Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");

				String value = "--UD--";

				if (key != null && key.length() > 0 && !key.equals("--UD--")) {

					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

					try {
						value = rs.get(1).get(0);

						if (value == null || value.length() == 0) {
							value = "--UD--";
						}
					} catch (Exception ex) {
						value = "--UD--";
					}
				}
				try {
					this.row.set(this.columnTo, value);
				} catch (Exception e) {
					// Unexpected error
				}
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});

				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {

			monitor.done();
		}
	}

	/**
	 * Same loop as giToGi, except that the key gets a g prefix before the query and the result is
	 * written unchanged.
	 */
	private void giToUniprot(String stmt, IProgressMonitor monitor) throws InterruptedException {

		try {

			monitor.beginTask(TITLE, model.size());

			int counter = 1;

			for (int i = 0; i < model.size(); i++) {
				this.row = model.get(i);

				String key = this.row.get(columnFrom);
				// Example: "1234" becomes "g1234", and "g1234" is left as it is.
				if (key != null && key.length() > 0 && key.charAt(0) != 'g') {
					key = "g" + key;
				}

				monitor.subTask("Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");

				String value = "--UD--";

				if (key != null && key.length() > 0 && !key.equals("--UD--")) {
					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

					try {
						value = rs.get(1).get(0);
						if (value == null || value.length() == 0) {
							value = "--UD--";
						}
					} catch (Exception ex) {
						value = "--UD--";
					}
				}
				try {
					this.row.set(this.columnTo, value);
				} catch (Exception e) {
					// Unexpected error
				}
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns the map in a same-term group whose evidence code comes earliest in ARRAY_EV. It
	 * returns null when the list is empty or holds no code from ARRAY_EV. The list is sorted in
	 * place by evidence code, because binarySearch needs that order to look up each preferred
	 * code. Example: evidence [TAS, IEA] sorts to [IEA, TAS]; EXP through RCA are not found but
	 * TAS is, so the TAS map is returned.
	 */
	private Map<String, String> getBestMap(List<Map<String, String>> equalMaps) {

		Collections.sort(equalMaps, new Comparator<Map<String, String>>() {

			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {

				return o1.get("ev").compareTo(o2.get("ev"));
			}
		});

		// Evidence codes are tried in order of preference
		for (String ev : ARRAY_EV) {
			// Compares the map's ev with the searched code using the same String order as the
			// sort. When several maps share one code, any one of them may be returned.
			int res = Collections.binarySearch(equalMaps, (Object) ev, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return ((Map<String, String>) o1).get("ev").compareTo((String) o2);
				}
			});
			if (res >= 0) {
				return equalMaps.get(res);
			}
		}

		return null;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Checked exception that run throws for equal or unsupported format pairs. As a non-static
	 * inner class, each instance holds a reference to the runnable that created it. The message is
	 * kept in its own field rather than passed to super, and getMessage returns it, so toString
	 * and the wrapped cause of the InvocationTargetException still show it.
	 */
	@SuppressWarnings("serial")
	public class SwitchDbIncompatibleFormats extends Exception {

		private String message;

		public SwitchDbIncompatibleFormats(String message) {

			this.message = message;
		}

		@Override
		public String getMessage() {

			return this.message;
		}

	}

}
