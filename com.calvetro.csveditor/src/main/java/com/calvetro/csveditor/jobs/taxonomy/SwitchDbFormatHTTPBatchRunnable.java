/*
 * Rewrites a batch of delimited text files so that the identifiers in one column are replaced, or
 * supplemented, by identifiers of another kind looked up row by row in a remote database. run
 * walks the files in order and hands each one to switchId. switchId detects the separator and
 * quote character, loads the headers and rows into the shared model field, and picks one per-row
 * mapping method from the pair of source and target DBFormat values. Each mapping method reads the
 * key at columnFrom, runs one SQL template through PipelineCommanderQueryUtils, and writes the
 * first value found, or the marker "--UD--", either over columnTo or onto the end of the row.
 * saveDocument then overwrites the same file, and because model, row, csvUtils and columnCount are
 * instance fields reset for each file, an instance handles one file at a time.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.DBFormat;
import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs as an Eclipse IRunnableWithProgress whose progress units are data rows. Cancellation and
 * every other failure leave through the two exceptions that run declares.
 */
public class SwitchDbFormatHTTPBatchRunnable implements IRunnableWithProgress {

	/**
	 * Task name that each per-file mapping method passes to its own sub-monitor's beginTask.
	 */
	private final String TITLE = "Switch database identifiers";
	/**
	 * Output separator written by saveDocument whatever separator was detected on input, so
	 * comma-separated input comes back separated by semicolons.
	 */
	private final char DEFAULT_SEPARATOR = ';';
	/**
	 * Output quote character that saveDocument wraps around every header and field, whatever quote
	 * character the input used.
	 */
	private final char DEFAULT_DELIMITER = '"';
	/**
	 * Files are processed in array order, and each is overwritten in place by saveDocument.
	 */
	private File[] listFiles;

	/**
	 * columnFrom is the index of the key column in every row. columnTo is the index overwritten
	 * when no new column name is set. Both -1 defaults are replaced by either constructor.
	 */
	private int columnFrom = -1, columnTo = -1;
	/**
	 * Refreshed for each file from CSVUtils and passed to both the header reader and the row
	 * reader.
	 */
	private int columnCount = 0;
	private DBFormat formatFrom, formatTo;
	private String newColumnName;
	/**
	 * Rows of the file being processed. switchId fills it, a mapping method mutates the rows in
	 * place, and saveDocument writes it back; row holds the current row of the mapping loop.
	 */
	private List<List<String>> model;
	private List<String> row;
	/**
	 * Formats the row counters shown in sub-task labels, for example 12345 as "12,345" under a
	 * locale that groups with commas.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	/**
	 * Only the values are read: run sums them to get the total work for the progress monitor.
	 */
	private Map<String, Integer> mapLines;
	private boolean debug = false;
	/**
	 * Formats the file counter in run's label; whole numbers print without a fraction, for example
	 * 3 as "3".
	 */
	private DecimalFormat df = new DecimalFormat("###.###");
	/**
	 * Recreated for every file in switchId, so it always refers to the file currently being read.
	 */
	private CSVUtils csvUtils;
	/**
	 * Database user, password and name are read from preferences once, when the instance is built,
	 * with an empty string as the default. The host is instead read again on every query.
	 */
	private final String DB_USER = PreferenceManager.getInstance().get("DB_USER", "");
	private final String DB_PASS = PreferenceManager.getInstance().get("DB_PASS", "");
	private final String DB_NAME = PreferenceManager.getInstance().get("DB_PIPELINE", "");
	
	/**
	 * Every gene2accession template has a single '?' that is bound to the row key as a string.
	 * Because it is compared with LIKE, '%' and '_' in the key act as wildcards, and accessionToGi
	 * and accessionToAccession rely on this when they append ".%".
	 */
	private final String queryGiRnaToGiNucleotide =		"SELECT genomic_nucleotide_gi "
														+ "FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
	private final String queryGiRnaToGiProtein = 		"SELECT protein_gi "
														+ "FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
	
	private final String queryGiNucleotideToGiRna = 	"SELECT RNA_nucleotide_gi "
														+ "FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
	
	private final String queryGiNucleotideToGiProtein = "SELECT protein_gi "
														+ "FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
	
	private final String queryGiProteinToGiRna = 		"SELECT RNA_nucleotide_gi "
														+ "FROM gene2accession WHERE protein_gi LIKE ?";
	
	private final String queryGiProteinToGiNucleotide = "SELECT genomic_nucleotide_gi "
														+ "FROM gene2accession WHERE protein_gi LIKE ?";
	
	/**
	 * Accession templates compare against versioned accession columns; the accession helpers widen
	 * unversioned keys so that they still match here.
	 */
	private final String queryAccessionRnaToAccessionNucleotide = 
														"SELECT genomic_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_accession LIKE ?";
	
	private final String queryAccessionRnaToAccessionProtein = 
														"SELECT protein_accession "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_accession LIKE ?";
	
	private final String queryAccessionNucleotideToAccessionRna = 
														"SELECT RNA_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_accession LIKE ?";
	
	private final String queryAccessionNucleotideToAccessionProtein = 
														"SELECT protein_accession "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_accession LIKE ?";
	
	private final String queryAccessionProteinToAccessionRna = 
														"SELECT RNA_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE protein_accession LIKE ?";
	
	private final String queryAccessionProteinToAccessionNucleotide = 
														"SELECT genomic_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE protein_accession LIKE ?";
	
	private final String queryAccessionRnaToGiRna = 	"SELECT RNA_nucleotide_gi "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_accession LIKE ?";
	
	private final String queryAccessionRnaToGiNucleotide = 
														"SELECT genomic_nucleotide_gi "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_accession LIKE ?";
	
	private final String queryAccessionRnaToGiProtein = "SELECT protein_gi "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_accession LIKE ?";
	
	private final String queryAccessionNucleotideToGiRna = 
														"SELECT RNA_nucleotide_gi "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_accession LIKE ?";
	
	private final String queryAccessionNucleotideToGiNucleotide = 
														"SELECT genomic_nucleotide_gi "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_accession LIKE ?";
	
	private final String queryAccessionNucleotideToGiProtein = 
														"SELECT protein_gi "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_accession LIKE ?";
	
	private final String queryAccessionProteinToGiRna = "SELECT RNA_nucleotide_gi "
														+ "FROM gene2accession "
														+ "WHERE protein_accession LIKE ?";
	
	private final String queryAccessionProteinToGiNucleotide = 
														"SELECT genomic_nucleotide_gi "
														+ "FROM gene2accession "
														+ "WHERE protein_accession LIKE ?";
	
	private final String queryAccessionProteinToGiProtein = 
														"SELECT protein_gi "
														+ "FROM gene2accession "
														+ "WHERE protein_accession LIKE ?";
	
	private final String queryGiRnaToAccessionRna = 	"SELECT RNA_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_gi LIKE ?";
	
	private final String queryGiRnaToAccessionNucleotide = 
														"SELECT genomic_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_gi LIKE ?";
	
	private final String queryGiRnaToAccessionProtein = "SELECT protein_accession "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_gi LIKE ?";
	
	private final String queryGiNucleotideToAccessionRna = 
														"SELECT RNA_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_gi LIKE ?";
	
	private final String queryGiNucleotideToAccessionNucleotide = 
														"SELECT genomic_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_gi LIKE ?";
	
	private final String queryGiNucleotideToAccessionProtein = 
														"SELECT protein_accession "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_gi LIKE ?";
	
	private final String queryGiProteinToAccessionRna = "SELECT RNA_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE protein_gi LIKE ?";
	
	private final String queryGiProteinToAccessionNucleotide = 
														"SELECT genomic_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE protein_gi LIKE ?";
	
	private final String queryGiProteinToAccessionProtein = 
														"SELECT protein_accession "
														+ "FROM gene2accession "
														+ "WHERE protein_gi LIKE ?";
	
	/**
	 * GeneID templates look up the GeneID column of the first matching gene2accession row, keyed
	 * on one identifier column.
	 */
	private final String queryGiRnaToGeneId = 			"SELECT GeneID "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_gi LIKE ?";
	
	private final String queryGiNucleotideToGeneId = 	"SELECT GeneID "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_gi LIKE ?";
	
	private final String queryGiProteinToGeneId = 		"SELECT GeneID "
														+ "FROM gene2accession "
														+ "WHERE protein_gi LIKE ?";
	
	private final String queryAccessionRnaToGeneId = 	"SELECT GeneID "
														+ "FROM gene2accession "
														+ "WHERE RNA_nucleotide_accession LIKE ?";
	
	private final String queryAccessionNucleotideToGeneId =
														"SELECT GeneID "
														+ "FROM gene2accession "
														+ "WHERE genomic_nucleotide_accession LIKE ?";
	
	private final String queryAccessionProteinToGeneId = "SELECT GeneID "
														+ "FROM gene2accession "
														+ "WHERE protein_accession LIKE ?";
	
	/**
	 * Reverse GeneID templates, also compared with LIKE, so a key such as "12" does not match
	 * "123" unless it contains a wildcard.
	 */
	private final String queryGeneIdToGiRna = 			"SELECT RNA_nucleotide_gi "
														+ "FROM gene2accession "
														+ "WHERE GeneID LIKE ?";
	
	private final String queryGeneIdToGiNucleotide = 	"SELECT genomic_nucleotide_gi "
														+ "FROM gene2accession "
														+ "WHERE GeneID LIKE ?";
	
	private final String queryGeneIdToGiProtein = 		"SELECT protein_gi "
														+ "FROM gene2accession "
														+ "WHERE GeneID LIKE ?";
	
	private final String queryGeneIdToAccessionRna =	"SELECT RNA_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE GeneID LIKE ?";
	
	private final String queryGeneIdToAccessionNucleotide =
														"SELECT genomic_nucleotide_accession "
														+ "FROM gene2accession "
														+ "WHERE GeneID LIKE ?";
	
	private final String queryGeneIdToAccessionProtein = "SELECT protein_accession "
														+ "FROM gene2accession "
														+ "WHERE GeneID LIKE ?";
	
	/**
	 * Uses an exact '=' comparison, so unlike the LIKE templates no character in the key acts as a
	 * wildcard.
	 */
	private final String queryGeneIdToSymbol =			"SELECT Symbol "
														+ "FROM `gene_info` "
														+ "WHERE GeneID=?";
	
	/**
	 * Symbol lookup in gene_info is not filtered by tax_id, so a symbol shared by several rows
	 * returns whichever GeneID comes first in the result.
	 */
	private final String querySymbolToGeneId =			"SELECT GeneID "
														+ "FROM `gene_info` "
														+ "WHERE Symbol LIKE ?";
	
	/**
	 * gi2uniprot lookup; giToUniprot prefixes keys with 'g' before binding them here.
	 */
	private final String queryGiToUniprot = 			"SELECT uniprot "
														+ "FROM gi2uniprot "
														+ "WHERE gi LIKE ?";
	
	private final String queryUniprotToGi =				"SELECT gi "
														+ "FROM gi2uniprot "
														+ "WHERE uniprot LIKE ?";
	
	private final String queryUniprotToAccession =		"";
	
	/**
	 * Symbol templates join gene_info to gene2accession on GeneID and keep only gene_info rows
	 * whose tax_id is 9606. Some fragments use a tab instead of a space before FROM or WHERE, and
	 * SQL treats both as whitespace.
	 */
	private final String queryGiRnaToSymbol = 			"SELECT gi.Symbol" 
														+ "\tFROM `gene_info` AS gi" 
														+ " JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId" 
														+ "\tWHERE ga.RNA_nucleotide_gi LIKE ? AND gi.tax_id=9606";
	
	private final String queryGiNucleotideToSymbol = 	"SELECT gi.Symbol"
														+ " FROM `gene_info` AS gi"
														+ " JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId"
														+ " WHERE ga.genomic_nucleotide_gi LIKE ? AND gi.tax_id=9606";
	
	private final String queryGiProteinToSymbol = 		"SELECT gi.Symbol"
														+ " FROM `gene_info` AS gi"
														+ " JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId"
														+ "\tWHERE ga.protein_gi LIKE ? AND gi.tax_id=9606";
	
	private final String queryAccessionRnaToSymbol = 	"SELECT gi.Symbol"
														+ " FROM `gene_info` AS gi"
														+ " JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId"
														+ " WHERE ga.RNA_nucleotide_accession LIKE ? AND gi.tax_id=9606";
	
	private final String queryAccessionNucleotideToSymbol = 
														"SELECT gi.Symbol"
														+ " FROM `gene_info` AS gi"
														+ " JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId"
														+ " WHERE ga.genomic_nucleotide_accession LIKE ? AND gi.tax_id=9606";
	
	private final String queryAccessionProteinToSymbol = 
														"SELECT gi.Symbol"
														+ " FROM `gene_info` AS gi"
														+ " JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId"
														+ " WHERE ga.protein_accession LIKE ? AND gi.tax_id=9606";
	
	/**
	 * Symbol-to-identifier templates join in the reverse direction and have no tax_id filter, so a
	 * symbol can match gene2accession rows of any gene_info row that carries it.
	 */
	private final String querySymbolToGiRna =			"SELECT ga.RNA_nucleotide_gi "
														+ "FROM gene2accession AS ga "
														+ "JOIN gene_info AS gi ON gi.GeneID=ga.GeneID "
														+ "WHERE gi.Symbol LIKE ?";
	
	private final String querySymbolToGiNucleotide =	"SELECT ga.genomic_nucleotide_gi"
														+ " FROM gene2accession AS ga"
														+ "\tJOIN gene_info AS gi ON gi.GeneID=ga.GeneID"
														+ "\tWHERE gi.Symbol LIKE ?";
	
	private final String querySymbolToGiProtein =		"SELECT ga.protein_gi "
														+ "FROM gene2accession AS ga "
														+ "JOIN gene_info AS gi ON gi.GeneID=ga.GeneID "
														+ "WHERE gi.Symbol LIKE ?";
	
	private final String querySymbolToAccessionRna =	"SELECT ga.RNA_nucleotide_accession"
														+ " FROM gene2accession AS ga"
														+ " JOIN gene_info AS gi ON gi.GeneID=ga.GeneID"
														+ " WHERE gi.Symbol LIKE ?";
	
	private final String querySymbolToAccessionNucleotide =
														"SELECT ga.genomic_nucleotide_accession"
														+ " FROM gene2accession AS ga"
														+ " JOIN gene_info AS gi ON gi.GeneID=ga.GeneID"
														+ " WHERE gi.Symbol LIKE ?";
	
	private final String querySymbolToAccessionProtein = 
														"SELECT ga.protein_accession"
														+ " FROM gene2accession AS ga"
														+ " JOIN gene_info AS gi ON gi.GeneID=ga.GeneID"
														+ " WHERE gi.Symbol LIKE ?";
	
	/**
	 * Has three placeholders, one per accession column, so the same key must be bound three times.
	 * Each result row holds four columns: GO_ID, Evidence, GO_term and Category.
	 */
	private final String queryAccessionToGo = 			"SELECT"
														+ " go.GO_ID,"
														+ " go.Evidence,"
														+ " go.GO_term,"
														+ " go.Category"
														+ " FROM gene2go AS go"
														+ " JOIN gene2accession AS ga ON ga.GeneID=go.GeneID"
														+ " WHERE ga.RNA_nucleotide_accession LIKE ?"
														+ " OR ga.genomic_nucleotide_accession LIKE ?"
														+ " OR ga.protein_accession LIKE ?";
	
	/**
	 * Same shape as queryAccessionToGo, with the three gi columns in place of the accession
	 * columns.
	 */
	private final String queryGiToGo = 					"SELECT"
														+ " go.GO_ID,"
														+ " go.Evidence,"
														+ " go.GO_term,"
														+ " go.Category"
														+ " FROM gene2go AS go"
														+ " JOIN gene2accession AS ga ON ga.GeneID=go.GeneID"
														+ " WHERE ga.RNA_nucleotide_gi LIKE ?"
														+ " OR ga.genomic_nucleotide_gi LIKE ?"
														+ " OR ga.protein_gi LIKE ?";
	
	
	/**
	 * Weights per evidence code, built with an anonymous HashMap subclass initializer. Six codes
	 * weigh 1, NR weighs 0, and the other codes fall between 0.5 and 0.9.
	 */
	private final Map<String, Float> MAP_WEIGHTS = new HashMap<String, Float>() {
		{
			put("EXP", 1f);
			put("IDA", 1f);
			put("IPI", 1f);
			put("IMP", 1f);
			put("IGI", 1f);
			put("IEP", 1f);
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
			put("NR", 0f);
		}};
	
	/**
	 * The same 18 evidence codes as MAP_WEIGHTS, in the order getBestMap tries them, so a code
	 * earlier in this array wins whenever several are present.
	 */
	private final String ARRAY_EV[] = new String[] { "EXP", "IDA", "IPI", "IMP", "IGI", "IEP", "ISS", "ISO", "ISA", "ISM", "IGC", "RCA", "TAS", "NAS", "IC", "ND", "IEA", "NR" };
	
	
	/**
	 * Leaves newColumnName null, so every mapping method overwrites columnTo in place and
	 * saveDocument writes no extra header.
	 */
	public SwitchDbFormatHTTPBatchRunnable(File[] listFiles, Map<String, Integer> mapLines, int columnFrom,
			int columnTo, DBFormat formatFrom, DBFormat formatTo) {
		this.listFiles = listFiles;
		this.mapLines = mapLines;
		this.columnFrom = columnFrom;
		this.columnTo = columnTo;
		this.formatFrom = formatFrom;
		this.formatTo = formatTo;
		newColumnName = null;
		if (debug) {
			System.out.println("column from: " + columnFrom);
			System.out.println("column to: " + columnTo);
			System.out.println("format from: " + formatFrom);
			System.out.println("format to: " + formatTo);
		}
	}

	/**
	 * With a non-empty newColumnName, each mapped value is appended as the last field of its row
	 * and saveDocument adds the name as the last header. A null or empty name behaves like the
	 * six-argument constructor.
	 */
	public SwitchDbFormatHTTPBatchRunnable(File[] listFiles, Map<String, Integer> mapLines, int columnFrom,
			int columnTo, DBFormat formatFrom, DBFormat formatTo, String newColumnName) {
		this.listFiles = listFiles;
		this.mapLines = mapLines;
		this.columnFrom = columnFrom;
		this.columnTo = columnTo;
		this.formatFrom = formatFrom;
		this.formatTo = formatTo;
		this.newColumnName = newColumnName;
	}


	/**
	 * Switches the identifiers in every input file and writes each file back in place.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			int counter = 1;
			// Total work is the sum of the mapLines values. For example, files of 100 and 50 lines
			// give beginTask(…, 150), and each file then claims its own model.size() units through
			// a SubProgressMonitor in switchId.
			int totalLineCount = 0;
			for (String key : mapLines.keySet())
				totalLineCount += mapLines.get(key);
			monitor.beginTask("Parse files", totalLineCount);
			for (File file : listFiles) {
				// counter starts at 1 and is post-incremented, so the label reads "(1/2)" for the
				// first of two files.
				monitor.subTask("Parsing file (" + df.format(counter++) + "/" + df.format(listFiles.length) + "): "
						+ file.getName());
				// switchId wraps every failure in an InvocationTargetException. A cancellation
				// raised deep inside a row loop therefore arrives in the catch below as that
				// wrapper and is recognized there by monitor.isCanceled().
				switchId(file, monitor);
				// Checking after each file stops the batch before the next file is read. The file
				// just finished has already been saved.
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} catch (Exception e) {
			if (debug)
				e.printStackTrace();
			// Cancellation takes precedence: any exception thrown while the monitor is canceled
			// becomes a plain InterruptedException, and its cause is dropped.
			if (monitor.isCanceled() || e instanceof InterruptedException)
				throw new InterruptedException();
			// The wrapper from switchId is passed through unchanged, so the caller's getCause() is
			// the original error, such as SwitchDbIncompatibleFormats. Every other exception is
			// wrapped exactly once.
			if (e instanceof InvocationTargetException)
				throw (InvocationTargetException) e;
			throw new InvocationTargetException(e);
		} finally {
			// Runs on every exit path, including cancellation and errors.
			monitor.done();
		}
	}

	/**
	 * Processes one file: read, map, save. Any exception, including a rejected format pair, a
	 * cancellation or a write failure, is wrapped in InvocationTargetException.
	 */
	private void switchId(File file, IProgressMonitor monitor) throws InvocationTargetException {
		try {
			String[] headers;
			csvUtils = new CSVUtils(file);
			// The separator is detected first because delimiter detection takes it as an input.
			char separator = csvUtils.autodetectSeparator(file.getAbsolutePath());
			char delimiter = csvUtils.autodetectDelimiter(file.getAbsolutePath(), separator);
			// 'N' means no delimiter was detected
			if (delimiter == 'N') {
				// The column count must be parsed before getHeaders and getRowsBuffered, which
				// both take it. A NullProgressMonitor keeps this pass from consuming the parent's
				// row-based ticks.
				csvUtils.parseColumnCount(separator, new NullProgressMonitor());
			} else
				csvUtils.parseColumnCount(separator, delimiter, new NullProgressMonitor());
			columnCount = csvUtils.getColumnCount();
			if (delimiter == 'N') {
				headers = csvUtils.getHeaders(separator, columnCount);
			} else
				headers = csvUtils.getHeaders(separator, delimiter, columnCount);
			if (delimiter == 'N') {
				// A null result from the unquoted reader aborts this file with an
				// InterruptedException, which reaches run wrapped as InvocationTargetException.
				if ((model = csvUtils.getRowsBuffered(columnCount, separator, true, false, new NullProgressMonitor())) == null)
					throw new InterruptedException();
			} else
				model = csvUtils.getRowsBuffered(columnCount, separator, delimiter, true, false, new NullProgressMonitor());
			// Same source and target, and the pairs marked incompatible, throw before any row is
			// changed. Every other listed pair calls one helper with its SQL template. Each
			// SubProgressMonitor claims model.size() parent units to match the helper's one tick
			// per row, and SUPPRESS_SUBTASK_LABEL makes the helpers' "Reading row" labels have no
			// effect, so the parent keeps showing the file name.
			switch (formatFrom) {
				case GI_RNA:
					switch (formatTo) {
						case GI_RNA:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
							
						case GI_NUCLEOTIDE:
							giToGi(queryGiRnaToGiNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case GI_PROTEIN:
							giToGi(queryGiRnaToGiProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case ACCESSION_RNA:
							giToAccession(queryGiRnaToAccessionRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case ACCESSION_NUCLEOTIDE:
							giToAccession(queryGiRnaToAccessionNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case ACCESSION_PROTEIN:
							giToAccession(queryGiRnaToAccessionProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case GENE_ID:
							giToGeneId(queryGiRnaToGeneId, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case GENE_SYMBOL:
							giToSymbol(queryGiRnaToSymbol, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						// From the gi side, only GI_PROTEIN may map to UNIPROT; the RNA and
						// nucleotide gi sources reject it.
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
							
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
							
					}
					break;
				case GI_NUCLEOTIDE:
					switch (formatTo) {
						case GI_RNA:
							giToGi(queryGiNucleotideToGiRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case GI_NUCLEOTIDE:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
							
						case GI_PROTEIN:
							giToGi(queryGiNucleotideToGiProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case ACCESSION_RNA:
							giToAccession(queryGiNucleotideToAccessionRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case ACCESSION_NUCLEOTIDE:
							giToAccession(queryGiNucleotideToAccessionNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case ACCESSION_PROTEIN:
							giToAccession(queryGiNucleotideToAccessionProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
							
						case GENE_ID:
							giToGeneId(queryGiNucleotideToGeneId, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_SYMBOL:
							giToSymbol(queryGiNucleotideToSymbol, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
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
							giToGi(queryGiProteinToGiRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_NUCLEOTIDE:
							giToGi(queryGiProteinToGiNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_PROTEIN:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case ACCESSION_RNA:
							giToAccession(queryGiProteinToAccessionRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_NUCLEOTIDE:
							giToAccession(queryGiProteinToAccessionNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_PROTEIN:
							giToAccession(queryGiProteinToAccessionProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_ID:
							giToGeneId(queryGiProteinToGeneId, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_SYMBOL:
							giToSymbol(queryGiProteinToSymbol, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case UNIPROT:
							// The only pair routed to giToUniprot, which prefixes keys with 'g'
							// before querying.
							giToUniprot(queryGiToUniprot, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
							
					}
					break;
				case ACCESSION_RNA:
					switch (formatTo) {
						case GI_RNA:
							// Accession sources go through accessionToGi or accessionToAccession,
							// which turn an unversioned key into a wildcard over all versions.
							accessionToGi(queryAccessionRnaToGiRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_NUCLEOTIDE:
							accessionToGi(queryAccessionRnaToGiNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_PROTEIN:
							accessionToGi(queryAccessionRnaToGiProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_RNA:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case ACCESSION_NUCLEOTIDE:
							accessionToAccession(queryAccessionRnaToAccessionNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_PROTEIN:
							accessionToAccession(queryAccessionRnaToAccessionProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_ID:
							accessionToGeneId(queryAccessionRnaToGeneId, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_SYMBOL:
							accessionToSymbol(queryAccessionRnaToSymbol, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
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
							accessionToGi(queryAccessionNucleotideToGiRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_NUCLEOTIDE:
							accessionToGi(queryAccessionNucleotideToGiNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_PROTEIN:
							accessionToGi(queryAccessionNucleotideToGiProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_RNA:
							accessionToAccession(queryAccessionNucleotideToAccessionRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_NUCLEOTIDE:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case ACCESSION_PROTEIN:
							accessionToAccession(queryAccessionNucleotideToAccessionProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_ID:
							accessionToGeneId(queryAccessionNucleotideToGeneId, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_SYMBOL:
							accessionToSymbol(queryAccessionNucleotideToSymbol, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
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
							accessionToGi(queryAccessionProteinToGiRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_NUCLEOTIDE:
							accessionToGi(queryAccessionProteinToGiNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_PROTEIN:
							accessionToGi(queryAccessionProteinToGiProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_RNA:
							accessionToAccession(queryAccessionProteinToAccessionRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_NUCLEOTIDE:
							accessionToAccession(queryAccessionProteinToAccessionNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_PROTEIN:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case GENE_ID:
							accessionToGeneId(queryAccessionProteinToGeneId, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_SYMBOL:
							accessionToSymbol(queryAccessionProteinToSymbol, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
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
							// GeneID sources reuse giToGi, since only the template differs and the
							// key is bound unchanged.
							geneIdToGi(queryGeneIdToGiRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_NUCLEOTIDE:
							geneIdToGi(queryGeneIdToGiNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_PROTEIN:
							geneIdToGi(queryGeneIdToGiProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_RNA:
							geneIdToAccession(queryGeneIdToAccessionRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_NUCLEOTIDE:
							geneIdToAccession(queryGeneIdToAccessionNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_PROTEIN:
							geneIdToAccession(queryGeneIdToAccessionProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_ID:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case GENE_SYMBOL:
							// Uses the '=' template, so the GeneID key must match exactly.
							geneIdToSymbol(queryGeneIdToSymbol, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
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
							// Symbol sources bind the symbol unchanged; no version wildcard is
							// added.
							symbolToGi(querySymbolToGiRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_NUCLEOTIDE:
							symbolToGi(querySymbolToGiNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_PROTEIN:
							symbolToGi(querySymbolToGiProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_RNA:
							// Routed to giToAccession, so the symbol is queried as it is, without
							// the ".%" suffix.
							symbolToAccession(querySymbolToAccessionRna, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_NUCLEOTIDE:
							symbolToAccession(querySymbolToAccessionNucleotide, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case ACCESSION_PROTEIN:
							symbolToAccession(querySymbolToAccessionProtein, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_ID:
							symbolToGeneId(querySymbolToGeneId, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GENE_SYMBOL:
							throw new SwitchDbIncompatibleFormats("Input and output formats are the same");
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
							
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");
							
					}
					break;
				// All three gi targets share queryUniprotToGi. Targets without a case here run no
				// mapping, and the file is still rewritten by saveDocument below.
				case UNIPROT:
					switch (formatTo) {
						case GI_RNA:
							uniprotToGi(queryUniprotToGi, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_NUCLEOTIDE:
							uniprotToGi(queryUniprotToGi, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case GI_PROTEIN:
							uniprotToGi(queryUniprotToGi, new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
							break;
						case UNIPROT:
							throw new SwitchDbIncompatibleFormats("Input and output type are the same");
						case INTERPRO:
							throw new SwitchDbIncompatibleFormats("Incompatible formats");

					}
				// Also reached after the UNIPROT branch. Any source without its own case leaves
				// model unchanged.
				default:
					break;
			}
			// Runs for every pair that did not throw, overwriting the input file with the mapped
			// rows.
			saveDocument(file, headers, model);
		} catch (Exception e) {
			// Wraps everything, including InterruptedException from a helper, which run turns back
			// into cancellation by checking the monitor.
			throw new InvocationTargetException(e);
		}
	}

	/**
	 * Per-row mapping loop that binds the key unchanged. Most other helpers delegate here with a
	 * different template, and it reads and mutates the shared model and row fields.
	 */
	private void giToGi(String stmt, IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TITLE, model.size());
			int counter = 1;
			for (int i = 0; i < model.size(); i++) {
				row = model.get(i);
				String key = row.get(columnFrom);
				monitor.subTask(
						"Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");
				// The marker is kept when the key is null, empty or already "--UD--", or when the
				// query gives no usable value.
				String value = "--UD--";
				if (key != null && key.length() > 0 && !key.equals("--UD--")) {
					// Binds the key into the template's single '?' as a string, using the "s" type
					// code.
					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					// One remote query per row, with the host read from preferences each time.
					// Results are not cached, so a key repeated in ten rows is queried ten times.
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);
					if (rs != null) {
						try {
							// Takes the first column of the result row at index 1. If the result
							// is too short, the exception is caught below and the value becomes
							// "--UD--"; when several rows match, only that one is used.
							value = rs.get(1).get(0);
							if (value == null || value.length() == 0)
								value = "--UD--";
						} catch (Exception ex) {
							value = "--UD--";
						}
					}
				}
				try {
					// Overwrite mode replaces the cell at columnTo, while append mode adds the
					// value at the row's end. An exception here, for example columnTo beyond the
					// row's size, is swallowed, so that row is left as it was and the loop
					// continues.
					if (newColumnName == null || newColumnName.length() == 0) {
						row.set(columnTo, value);
					} else
						row.add(value);
					if (debug)
						System.out.println("Key: " + key + " -> " + value);
				} catch (Exception e) {
				}
				// One tick per row matches the model.size() units that switchId gave this
				// sub-monitor.
				monitor.worked(1);
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Same per-row steps as giToGi: the key is bound unchanged, the row at index 1 is read, and
	 * the value is written to columnTo or appended.
	 */
	private void giToAccession(String stmt, IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TITLE, model.size());
			int counter = 1;
			for (int i = 0; i < model.size(); i++) {
				row = model.get(i);
				String key = row.get(columnFrom);
				monitor.subTask(
						"Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");
				String value = "--UD--";
				if (key != null && key.length() > 0 && !key.equals("--UD--")) {
					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);
					if (rs != null) {
						try {
							value = rs.get(1).get(0);
							if (value == null || value.length() == 0)
								value = "--UD--";
						} catch (Exception ex) {
							value = "--UD--";
						}
					}
				}
				try {
					if (newColumnName == null || newColumnName.length() == 0) {
						row.set(columnTo, value);
					} else
						row.add(value);
					if (debug)
						System.out.println("Key: " + key + " -> " + value);
				} catch (Exception e) {
				}
				monitor.worked(1);
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * These wrappers differ only in the template they receive from switchId; each reuses an
	 * existing loop and its key handling.
	 */
	private void giToGeneId(String stmt, IProgressMonitor monitor) throws InterruptedException {
		giToGi(stmt, monitor);
	}
	private void geneIdToGi(String stmt, IProgressMonitor monitor) throws InterruptedException {
		giToGi(stmt, monitor);
	}
	/**
	 * Routed through accessionToGi so an accession key gets its version wildcard.
	 */
	private void accessionToGeneId(String stmt, IProgressMonitor monitor) throws InterruptedException {
		accessionToGi(stmt, monitor);
	}
	private void geneIdToAccession(String stmt, IProgressMonitor monitor) throws InterruptedException {
		giToGi(stmt, monitor);
	}
	
	private void giToSymbol(String stmt, IProgressMonitor monitor) throws InterruptedException {
		giToGi(stmt, monitor);
	}
	
	private void symbolToGi(String stmt, IProgressMonitor monitor) throws InterruptedException {
		giToGi(stmt, monitor);
	}
	
	/**
	 * Also routed through accessionToGi so the accession key is widened before the symbol join.
	 */
	private void accessionToSymbol(String stmt, IProgressMonitor monitor) throws InterruptedException {
		accessionToGi(stmt, monitor);
	}
	
	private void symbolToAccession(String stmt, IProgressMonitor monitor) throws InterruptedException {
		giToAccession(stmt, monitor);
	}
	
	private void geneIdToSymbol(String stmt, IProgressMonitor monitor) throws InterruptedException {
		giToGi(stmt, monitor);
	}
	
	private void symbolToGeneId(String stmt, IProgressMonitor monitor) throws InterruptedException {
		giToGi(stmt, monitor);
	}
	
	private void uniprotToGi(String stmt, IProgressMonitor monitor) throws InterruptedException {
		giToGi(stmt, monitor);
	}
	
	/**
	 * Like giToGi, except that accession keys without a version suffix are widened before the
	 * query.
	 */
	private void accessionToGi(String stmt, IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TITLE, model.size());
			int counter = 1;
			for (int i = 0; i < model.size(); i++) {
				row = model.get(i);
				// For example, "NM_000546" becomes "NM_000546.%", which LIKE matches against any
				// version, while "NM_000546.5" already ends in a dot and digits and is left as it
				// is.
				String key = row.get(columnFrom);
				// accessions without a version suffix match any version
				if (key != null && key.length() > 0 && !key.matches("^.+\\.\\d+$"))
					key += ".%";
				monitor.subTask(
						"Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");
				String output = "--UD--";
				if (key != null && key.length() > 0 && !key.equals("--UD--")) {
					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);
					if (rs != null) {
						try {
							output = rs.get(1).get(0);
							if (output == null || output.length() == 0)
								output = "--UD--";
						} catch (Exception ex) {
							output = "--UD--";
						}
					}
				}
				try {
					if (newColumnName == null || newColumnName.length() == 0) {
						row.set(columnTo, output);
					} else
						row.add(output);
					// The debug line prints the key after widening, so it shows the ".%" suffix.
					if (debug)
						System.out.println("Key: " + key + " -> " + output);
				} catch (Exception e) {
				}
				monitor.worked(1);
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Same key widening and write-back as accessionToGi, used when both source and target are
	 * accessions.
	 */
	private void accessionToAccession(String stmt, IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TITLE, model.size());
			int counter = 1;
			for (int i = 0; i < model.size(); i++) {
				row = model.get(i);
				String key = row.get(columnFrom);
				if (key != null && key.length() > 0 && !key.matches("^.+\\.\\d+$"))
					key += ".%";
				monitor.subTask(
						"Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");
				String output = "--UD--";
				if (key != null && key.length() > 0 && !key.equals("--UD--")) {
					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);
					// No separate null check on the result: a null result throws inside this try
					// and yields "--UD--", the same as an empty one.
					try {
						output = rs.get(1).get(0);
						if (output == null || output.length() == 0)
							output = "--UD--";
					} catch (Exception ex) {
						output = "--UD--";
					}
				}
				try {
					if (newColumnName == null || newColumnName.length() == 0) {
						row.set(columnTo, output);
					} else
						row.add(output);
					if (debug)
						System.out.println("Key: " + key + " -> " + output);
				} catch (Exception e) {
				}
				monitor.worked(1);
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Per-row gi to UniProt mapping that adjusts the key before querying gi2uniprot; unlike the
	 * other loops, it prints no debug line.
	 */
	private void giToUniprot(String stmt, IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TITLE, model.size());
			int counter = 1;
			for (int i = 0; i < model.size(); i++) {
				row = model.get(i);
				String key = row.get(columnFrom);
				// Prefixes keys that do not start with 'g', for example "12345" becomes "g12345",
				// while "g12345" is left unchanged.
				if (key != null && key.length() > 0 && key.charAt(0) != 'g')
					key = "g" + key;
				String value = "--UD--";
				monitor.subTask(
						"Reading row (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(model.size()) + ")");
				if (key != null && key.length() > 0 && !key.equals("--UD--")) {
					String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(stmt, new String[] { key }, new String[] { "s" });
					List<List<String>> rs = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);
					try {
						value = rs.get(1).get(0);
						if (value == null || value.length() == 0)
							value = "--UD--";
					} catch (Exception ex) {
						value = "--UD--";
					}
				}
				try {
					if (newColumnName == null || newColumnName.length() == 0) {
						row.set(columnTo, value);
					} else
						row.add(value);
				} catch (Exception e) {
				}
				monitor.worked(1);
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Picks, from maps that each carry an "ev" evidence code, the one whose code comes earliest in
	 * ARRAY_EV. It returns null when the list is empty or no code matches, and sorts the caller's
	 * list in place.
	 */
	private Map<String, String> getBestMap(List<Map<String, String>> equalMaps) {
		Map<String, String> resMap = new HashMap<>();
		Collections.sort(equalMaps, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				// Every map must hold a non-null "ev" value, or this comparison throws a
				// NullPointerException.
				return o1.get("ev").compareTo(o2.get("ev"));
			}
		});
		// evidence codes are tried in order of preference
		for (String ev : ARRAY_EV) {
			// The binary search is valid only because it compares on the same "ev" key the list
			// was just sorted by. With duplicate codes, any one of the equal maps may be returned.
			int res = Collections.binarySearch(equalMaps, ev, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return ((Map<String, String>) o1).get("ev").compareTo((String) o2);
				}
			});
			// Example: for maps with ev "IEA" and "ISS", the loop reaches ISS (seventh in
			// ARRAY_EV) before IEA (seventeenth), so the ISS map is returned.
			if (res >= 0)
				return equalMaps.get(res);
		}
		return null;
	}
	

	/**
	 * Writes the headers, then the optional new column name, then every row. Each value is wrapped
	 * in '"' and followed by ';', including the last one on a line. For example, headers id and
	 * name with newColumnName sym give "id";"name";"sym"; as the first line.
	 */
	private void saveDocument(File file, String[] headers, List<List<String>> model) throws Exception {
		try {
			// FileWriter truncates the existing file and uses the platform default charset.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			try {
				for (String h : headers) {
					// String concatenation writes a null header or field as the text null between
					// the quotes.
					writer.append(DEFAULT_DELIMITER + h + DEFAULT_DELIMITER + DEFAULT_SEPARATOR);
				}

				// The extra header matches the value that append mode added at the end of each
				// row.
				if (newColumnName != null && newColumnName.length() > 0)
					writer.append(
							DEFAULT_DELIMITER + newColumnName + DEFAULT_DELIMITER + DEFAULT_SEPARATOR);
				// newLine uses the platform line separator, so line endings follow the running
				// system.
				writer.newLine();
				for (List<String> row : model) {
					for (String field : row) {
						writer.append(DEFAULT_DELIMITER + field + DEFAULT_DELIMITER + DEFAULT_SEPARATOR);
					}
					writer.newLine();
				}
			} finally {
				// Closed in finally so the file handle is released even when a write fails
				// partway.
				writer.close();
			}
		} catch (Exception ex) {
			// Wraps the failure in a plain Exception, which switchId wraps again in
			// InvocationTargetException.
			throw new Exception(ex);
		}
	}

	/**
	 * Enables console output of each key and its mapped value, and stack traces in run. It takes
	 * effect only if called before run.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Inner exception that switchId throws for identical or unsupported format pairs. Callers of
	 * run receive it as the cause of an InvocationTargetException.
	 */
	public class SwitchDbIncompatibleFormats extends Exception {

		/**
		 * The message is kept in its own field rather than passed to the superclass. getMessage
		 * returns it, and Throwable's getLocalizedMessage and toString pick it up through that
		 * override.
		 */
		private String message;

		public SwitchDbIncompatibleFormats(String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}
}
