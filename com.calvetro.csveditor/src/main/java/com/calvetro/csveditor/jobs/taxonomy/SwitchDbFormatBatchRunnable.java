/*
 * Rewrites a batch of CSV files in place. For each row it looks up the identifier in one column in
 * a MySQL database and stores the first matching identifier of another kind, either over a target
 * column or as a new last column. run adds up the expected line counts for the progress bar, then
 * calls switchId for each file. switchId parses the file into the shared model field, picks a
 * prepared query and a row loop from the source and target formats, and has saveDocument overwrite
 * the file. One JDBC connection is opened by the constructor and closed when run ends, so each
 * instance serves a single run.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.DBFormat;
import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.utils.PreferenceManager;
import com.mysql.jdbc.PreparedStatement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Switch the database identifier format of a column in a batch of CSV files, either replacing the target column
 * or appending a new column with the converted identifiers
 * 
 */
public class SwitchDbFormatBatchRunnable implements IRunnableWithProgress {

    /**
     * Task name that every row loop passes to beginTask on its sub-monitor.
     */
    private final String TITLE = "Switch database identifiers";

    /**
     * Written files always use this separator and the quote character below, whatever separator
     * and delimiter were detected when the file was read, so a file read with commas comes back
     * with semicolons.
     */
    private final char DEFAULT_SEPARATOR = ';';
    /**
     * Every header and cell is wrapped in this character on output, including cells that were
     * unquoted in the input.
     */
    private final char DEFAULT_DELIMITER = '"';

    /**
     * Files are processed in array order, and each one is overwritten in place by saveDocument
     * once its rows have been converted.
     */
    private File[] listFiles;
    /**
     * Index of the cell read as the lookup key in every row; all row loops assume each parsed row
     * has a cell at this index.
     */
    private int columnFrom = -1;
    /**
     * Index overwritten with the result in replace mode, that is when newColumnName is null or
     * empty. In append mode it is not read.
     */
    private int columnTo = -1;
    /**
     * Column count of the current file, reset by switchId for each file and passed to the header
     * and row parsers.
     */
    private int columnCount = 0;

    /**
     * Together with formatTo, selects in switchId both the SQL query and the row loop that runs
     * it.
     */
    private com.calvetro.csveditor.dialogs.taxonomy.DBFormat formatFrom;
    private com.calvetro.csveditor.dialogs.taxonomy.DBFormat formatTo;

    /**
     * Null or empty selects replace mode. Any other value selects append mode, where each
     * converted row gets an extra last cell and saveDocument writes this name as an extra last
     * header.
     */
    private String newColumnName;

    /**
     * Rows of the file being processed. switchId replaces the whole list for each file, the row
     * loops change it in place, and saveDocument writes it back.
     */
    private List<List<String>> model;
    /**
     * Row currently being converted; shared by the row loops and reassigned on every iteration.
     */
    private List<String> row;
    /**
     * run reads only the values, adding them up to size the overall progress task; the keys are
     * never looked up.
     */
    private Map<String, Integer> mapLines; // values: line count per file

    // decimal format
    private DecimalFormat decimalFormat = new DecimalFormat("###,###");

    // debug
    private boolean debug = false;

    /**
     * Used only for the "(n/total)" file counter in run; for whole numbers the pattern prints
     * plain digits, so 3 of 12 files shows as "3/12".
     */
    private DecimalFormat df = new DecimalFormat("###.###");

    /**
     * Recreated by switchId for each file, so it always refers to the file being processed.
     */
    private CSVUtils csvUtils;
    
    // database connection
    private Connection connection;
    private final String DB_SERVER = new StringBuilder("jdbc:mysql://").append(PreferenceManager.getInstance().get("ssh_host", "")).append("/").append(PreferenceManager.getInstance().get("DB_PIPELINE", ""))
    		.toString();
    /**
     * Credentials are read from preferences at the same moment as the URL and passed to
     * DriverManager in the constructors.
     */
    private final String DB_USER = PreferenceManager.getInstance().get("DB_USER", "");
    private final String DB_PASS = PreferenceManager.getInstance().get("DB_PASS", "");

    // queries
    private final String queryGiRnaToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
    /**
     * Every query below binds the row key as parameter 1 and selects a single column. Because
     * matching uses LIKE, a key without '%' or '_' matches exactly, a '_' in a key matches any one
     * character, and the accession loops rely on an appended ".%" to match any version.
     */
    private final String queryGiRnaToGiProtein = "SELECT protein_gi FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";

    /**
     * GI sources that are not RNA follow the same pattern: filter on the source GI column of
     * gene2accession and select the target GI column.
     */
    private final String queryGiNucleotideToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
    private final String queryGiNucleotideToGiProtein = "SELECT protein_gi FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";

    /**
     * A protein GI maps back to RNA or genomic GIs through the same gene2accession rows.
     */
    private final String queryGiProteinToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE protein_gi LIKE ?";
    private final String queryGiProteinToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE protein_gi LIKE ?";

    
    /**
     * Accession-to-accession queries, run by accessionToAccession, which adds a version wildcard
     * to keys that have no version.
     */
    private final String queryAccessionRnaToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";
    private final String queryAccessionRnaToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

    /**
     * Same table and pattern for genomic accessions as source.
     */
    private final String queryAccessionNucleotideToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";
    private final String queryAccessionNucleotideToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

    /**
     * Protein accessions as source; the selected column is again the first column read from the
     * result.
     */
    private final String queryAccessionProteinToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE protein_accession LIKE ?";
    private final String queryAccessionProteinToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE protein_accession LIKE ?";


    /**
     * Accession-to-GI queries, run by accessionToGi, so an unversioned accession key matches rows
     * of any version.
     */
    private final String queryAccessionRnaToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";
    private final String queryAccessionRnaToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";
    private final String queryAccessionRnaToGiProtein  = "SELECT protein_gi FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";

    /**
     * Genomic accession source; selecting the GI column of the same row gives the GI of the
     * matched record.
     */
    private final String queryAccessionNucleotideToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";
    private final String queryAccessionNucleotideToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";
    private final String queryAccessionNucleotideToGiProtein  = "SELECT protein_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";

    /**
     * Protein accession source paired with each GI column.
     */
    private final String queryAccessionProteinToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE protein_accession LIKE ?";
    private final String queryAccessionProteinToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE protein_accession LIKE ?";
    private final String queryAccessionProteinToGiProtein  = "SELECT protein_gi FROM gene2accession WHERE protein_accession LIKE ?";

    
    /**
     * GI-to-accession queries, run by giToAccession, which binds the GI key unchanged.
     */
    private final String queryGiRnaToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
    private final String queryGiRnaToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
    private final String queryGiRnaToAccessionProtein  = "SELECT protein_accession FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";

    /**
     * Genomic GI source paired with each accession column.
     */
    private final String queryGiNucleotideToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
    private final String queryGiNucleotideToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
    private final String queryGiNucleotideToAccessionProtein  = "SELECT protein_accession FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";

    /**
     * Protein GI source paired with each accession column.
     */
    private final String queryGiProteinToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE protein_gi LIKE ?";
    private final String queryGiProteinToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE protein_gi LIKE ?";
    private final String queryGiProteinToAccessionProtein  = "SELECT protein_accession FROM gene2accession WHERE protein_gi LIKE ?";

    
    /**
     * GeneID targets: GI sources reach these through giToGeneId, accession sources through
     * accessionToGeneId and its version wildcard.
     */
    private final String queryGiRnaToGeneId = "SELECT GeneID FROM gene2accession WHERE RNA_nucleotide_gi LIKE ?";
    private final String queryGiNucleotideToGeneId = "SELECT GeneID FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?";
    private final String queryGiProteinToGeneId = "SELECT GeneID FROM gene2accession WHERE protein_gi LIKE ?";
    
    /**
     * Accession sources for GeneID; many accessions can share one GeneID, and the loop keeps the
     * first result row.
     */
    private final String queryAccessionRnaToGeneId = "SELECT GeneID FROM gene2accession WHERE RNA_nucleotide_accession LIKE ?";
    private final String queryAccessionNucleotideToGeneId = "SELECT GeneID FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?";
    private final String queryAccessionProteinToGeneId = "SELECT GeneID FROM gene2accession WHERE protein_accession LIKE ?";
    
    /**
     * GeneID sources use LIKE on GeneID, so a plain numeric key matches only that GeneID.
     */
    private final String queryGeneIdToGiRna = "SELECT RNA_nucleotide_gi FROM gene2accession WHERE GeneID LIKE ?";
    private final String queryGeneIdToGiNucleotide = "SELECT genomic_nucleotide_gi FROM gene2accession WHERE GeneID LIKE ?";
    private final String queryGeneIdToGiProtein = "SELECT protein_gi FROM gene2accession WHERE GeneID LIKE ?";

    /**
     * GeneID to accession, run through geneIdToAccession, which delegates to giToGi and binds the
     * key unchanged.
     */
    private final String queryGeneIdToAccessionRna = "SELECT RNA_nucleotide_accession FROM gene2accession WHERE GeneID LIKE ?";
    private final String queryGeneIdToAccessionNucleotide = "SELECT genomic_nucleotide_accession FROM gene2accession WHERE GeneID LIKE ?";
    private final String queryGeneIdToAccessionProtein = "SELECT protein_accession FROM gene2accession WHERE GeneID LIKE ?";
    
    /**
     * Unlike the other queries, this one compares GeneID with '=' instead of LIKE.
     */
    private final String queryGeneIdToSymbol = "SELECT Symbol FROM `gene_info` WHERE GeneID=?";
    /**
     * A symbol can be shared by several GeneIDs in gene_info; the row loop keeps whichever result
     * row the database returns first.
     */
    private final String querySymbolToGeneId = "SELECT GeneID FROM `gene_info` WHERE Symbol LIKE ?";

    /**
     * gi2uniprot lookups; giToUniprot adds a 'g' prefix to the key before binding it.
     */
    private final String queryGiToUniprot = "SELECT uniprot FROM gi2uniprot WHERE gi LIKE ?";
    /**
     * uniprotToGi runs this same query for all three GI targets, so the result does not depend on
     * which GI kind was chosen.
     */
    private final String queryUniprotToGi = "SELECT gi FROM gi2uniprot WHERE uniprot LIKE ?";
    private final String queryUniprotToAccession = "";

    /**
     * Symbol targets join gene_info to gene2accession on GeneId and keep only gene_info rows with
     * the given tax_id. The query pieces are joined with tab characters, which MySQL treats as
     * whitespace.
     */
    private final String queryGiRnaToSymbol = "SELECT gi.Symbol"
                    + "\tFROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId"
                    + "\tWHERE ga.RNA_nucleotide_gi LIKE ? AND gi.tax_id=9606";

    /**
     * Same join and tax_id filter, keyed on the genomic GI column.
     */
    private final String queryGiNucleotideToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId WHERE ga.genomic_nucleotide_gi LIKE ? AND gi.tax_id=9606";
    /**
     * Same join and tax_id filter, keyed on the protein GI column.
     */
    private final String queryGiProteinToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId"
                    + "\tWHERE ga.protein_gi LIKE ? AND gi.tax_id=9606";

    /**
     * Accession-to-symbol variants, run through accessionToSymbol and therefore matched with the
     * version wildcard.
     */
    private final String queryAccessionRnaToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId WHERE ga.RNA_nucleotide_accession LIKE ? AND gi.tax_id=9606";
    private final String queryAccessionNucleotideToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId WHERE ga.genomic_nucleotide_accession LIKE ? AND gi.tax_id=9606";
    private final String queryAccessionProteinToSymbol = "SELECT gi.Symbol FROM `gene_info` AS gi JOIN gene2accession AS ga ON ga.GeneId=gi.GeneId WHERE ga.protein_accession LIKE ? AND gi.tax_id=9606";

    /**
     * Symbol-source queries join in the other direction and have no tax_id filter, so a symbol
     * matches gene_info rows of every taxon present, and the first returned row wins.
     */
    private final String querySymbolToGiRna = "SELECT ga.RNA_nucleotide_gi FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";
    /**
     * Genomic GI target for a symbol source; the tabs are whitespace to MySQL.
     */
    private final String querySymbolToGiNucleotide = "SELECT ga.genomic_nucleotide_gi FROM gene2accession AS ga"
                    + "\tJOIN gene_info AS gi ON gi.GeneID=ga.GeneID"
                    + "\tWHERE gi.Symbol LIKE ?";
    private final String querySymbolToGiProtein = "SELECT ga.protein_gi FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";

    /**
     * Symbol-to-accession queries are run by symbolToAccession, which delegates to giToAccession,
     * so the symbol is bound unchanged.
     */
    private final String querySymbolToAccessionRna = "SELECT ga.RNA_nucleotide_accession FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";
    private final String querySymbolToAccessionNucleotide = "SELECT ga.genomic_nucleotide_accession FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";
    private final String querySymbolToAccessionProtein = "SELECT ga.protein_accession FROM gene2accession AS ga JOIN gene_info AS gi ON gi.GeneID=ga.GeneID WHERE gi.Symbol LIKE ?";

    /**
     * Has three placeholders for the same key, matching it against the RNA, genomic and protein
     * accession columns. Each result row gives GO ID, evidence code, term and category, in the
     * order giToGo reads them.
     */
    private final String queryAccessionToGo = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category"
                    + " FROM gene2go AS go"
                    + " JOIN gene2accession AS ga ON ga.GeneID=go.GeneID"
                    + " WHERE ga.RNA_nucleotide_accession LIKE ? OR ga.genomic_nucleotide_accession LIKE ? OR ga.protein_accession LIKE ?";

    /**
     * GI counterpart of the GO query, with the same four result columns and three placeholders.
     */
    private final String queryGiToGo = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category"
                    + " FROM gene2go AS go"
                    + " JOIN gene2accession AS ga ON ga.GeneID=go.GeneID"
                    + " WHERE ga.RNA_nucleotide_gi LIKE ? OR ga.genomic_nucleotide_gi LIKE ? OR ga.protein_gi LIKE ?";

    /**
     * Weight from 0.0 to 1.0 for each GO evidence code: experimental codes get 1.0, reviewed and
     * curated ones 0.8 to 0.9, electronic and genomic-context ones 0.7, ND 0.5 and NR 0.0.
     */
    @SuppressWarnings("serial")
    private final Map<String, Float> MAP_WEIGHTS = new HashMap<String, Float>() {{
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
    }};
    /**
     * Preference order of evidence codes used by getBestMap: the first code in this array held by
     * any entry of a group decides the winner. For example, TAS comes before IEA here, so a group
     * with both keeps the TAS entry.
     */
    private final String[] ARRAY_EV = {"EXP", "IDA", "IPI", "IMP", "IGI", "IEP", "ISS", "ISO", "ISA", "ISM", "IGC", "RCA", "TAS", "NAS", "IC", "ND", "IEA", "NR"};

    /**
     * Stores the batch settings in replace mode (newColumnName null), loads the MySQL driver and
     * opens the connection at once. A missing driver or a failed connection therefore surfaces as
     * an exception from the constructor, before run is called.
     */
    public SwitchDbFormatBatchRunnable(File[] listFiles, Map<String, Integer> mapLines, int columnFrom,
    		int columnTo, DBFormat formatFrom, DBFormat formatTo) throws ClassNotFoundException, SQLException {
        this.listFiles = listFiles;
        this.mapLines = mapLines;

        this.columnFrom = columnFrom;
        this.columnTo = columnTo;

        this.formatFrom = formatFrom;
        this.formatTo = formatTo;

        this.newColumnName = null;
        
        // prepare database connection
        Class.forName("com.mysql.jdbc.Driver");
        // The connection belongs to this instance and is closed in run's finally block.
        this.connection = DriverManager.getConnection(DB_SERVER, DB_USER, DB_PASS);

        if (debug) {
            System.out.println("column from: " + columnFrom);
            System.out.println("column to: " + columnTo);
            System.out.println("format from: " + formatFrom);
            System.out.println("format to: " + formatTo);
        }

    }

    /**
     * Same as the first constructor, but a non-empty newColumnName selects append mode: results go
     * into a new last cell of each row and saveDocument adds the name as a last header.
     */
    public SwitchDbFormatBatchRunnable(File[] listFiles, Map<String, Integer> mapLines, int columnFrom,
    		int columnTo, DBFormat formatFrom, DBFormat formatTo, String newColumnName) throws ClassNotFoundException, SQLException {
        this.listFiles = listFiles;
        this.mapLines = mapLines;

        this.columnFrom = columnFrom;
        this.columnTo = columnTo;

        this.formatFrom = formatFrom;
        this.formatTo = formatTo;

        this.newColumnName = newColumnName;

        // prepare database connection
        Class.forName("com.mysql.jdbc.Driver");
        // Opened eagerly here as well, so connection failures reach whoever constructs the job
        // rather than run.
        this.connection = DriverManager.getConnection(DB_SERVER, DB_USER, DB_PASS);

    }

    /**
     * Drives the batch. It sizes the overall task from mapLines, converts the files one by one
     * through switchId, and checks for cancellation between files. Failures are turned into the
     * two exception types that IRunnableWithProgress allows, and the monitor and connection are
     * always released.
     */
    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // File counter for the label; starts at 1 so the first file shows as "(1/N)".
        int counter = 1;

        try {
            // For example, mapLines values 100 and 50 give a task of 150 units. Each file then
            // consumes model.size() of them through its SubProgressMonitor, which can differ from
            // the stored count.
            int totalLineCount = 0;
            for (String key : mapLines.keySet()) {
                totalLineCount += mapLines.get(key);
            }

            // Must come before the per-file SubProgressMonitors, since they take their share from
            // this task's total.
            monitor.beginTask("Parse files", totalLineCount);

            for (File file : listFiles) {
                // Shown for example as "Parsing file (2/5): data.csv". The row loops do not
                // overwrite it, because their sub-monitors suppress sub-task labels.
                monitor.subTask(
                		new StringBuilder("Parsing file (")
                		.append(df.format(counter++))
                		.append("/")
                		.append(df.format(listFiles.length))
                		.append("): ")
                		.append(file.getName())
                		.toString());
                // Any failure inside comes back as an InvocationTargetException, including a
                // cancellation, whose cause is then an InterruptedException.
                switchId(file, monitor);

                // Cancellation is also checked after each row in the loops; this check stops the
                // batch between files.
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } catch (Exception e) {
            // Any exception stops the whole batch here. This includes cancellation and
            // incompatible formats, both of which switchId wraps. Files already processed stay
            // rewritten, later ones are left untouched, and the failure is passed on to the
            // caller, with a cancellation reported as InterruptedException.
            if (debug) {
                e.printStackTrace();
            }
            // A direct InterruptedException is passed on as is, so callers see a cancellation
            // rather than an error.
            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            }
            // switchId wraps cancellations in InvocationTargetException; unwrapping here keeps
            // them reported as cancellations instead of failures.
            if (e.getCause() instanceof InterruptedException) {
                throw (InterruptedException) e.getCause();
            }
            // Already wrapped failures, such as an incompatible format pair or an SQLException
            // from a row loop, are passed on without a second layer of wrapping.
            if (e instanceof InvocationTargetException) {
                throw (InvocationTargetException) e;
            }
            // Any other exception, for example one thrown while summing mapLines, is wrapped as
            // IRunnableWithProgress requires.
            throw new InvocationTargetException(e);

        } finally {

            // Runs on success, failure and cancellation alike, so the progress dialog always ends.
            monitor.done();

            try {
                // The connection is closed after the first run, so a second run on the same
                // instance would prepare statements on a closed connection.
                this.connection.close();
            } catch (SQLException e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Parses the file with CSVUtils, selects a query and row loop from the format pair, and
     * overwrites the file with the converted rows. Any exception is wrapped, and saveDocument is
     * only reached when the chosen loop finishes, so a failing file keeps its old contents on
     * disk. A pair that no inner case lists, or a source with no outer case, skips conversion, and
     * the file is rewritten with unchanged cells.
     */
    private void switchId(final File file, final IProgressMonitor monitor) throws InvocationTargetException {
        try {
            // A fresh CSVUtils per file, so column counts and headers from one file never carry
            // over to the next.
            csvUtils = new CSVUtils(file);

            // Separator and delimiter are detected for each file from its path, so a batch may mix
            // formats on input.
            final char separator = CSVUtils.autodetectSeparator(file.getAbsolutePath());
            final char delimiter = CSVUtils.autodetectDelimiter(file.getAbsolutePath(), separator);

            // When the detected delimiter is 'N', the overloads without a delimiter argument are
            // used here and for headers and rows below.
            if (delimiter == 'N') {
                // Parsing uses a NullProgressMonitor, so reading a file does not advance the batch
                // progress; only the row loops do.
                csvUtils.parseColumnCount(separator, new NullProgressMonitor());

            } else {
                csvUtils.parseColumnCount(separator, delimiter, new NullProgressMonitor());
            }

            // Read only after parseColumnCount, which sets it; the header and row parsers below
            // need it.
            columnCount = csvUtils.getColumnCount();

            final String[] headers;

            if (delimiter == 'N') {
                // Headers are read separately from the rows and passed unchanged to saveDocument.
                headers = csvUtils.getHeaders(separator, columnCount);
            } else {
                headers = csvUtils.getHeaders(separator, delimiter, columnCount);
            }

            if (delimiter == 'N') {
                // A null result here is turned into an InterruptedException, which the catch below
                // wraps and run reports as a cancellation.
                model = csvUtils.getRowsBuffered(columnCount, separator, true, false, new NullProgressMonitor());

                if (model == null) {
                    throw new InterruptedException();
                }

            } else {
                model = csvUtils.getRowsBuffered(columnCount, separator, delimiter, true, false, new NullProgressMonitor());
            }

            // The outer switch is on the source format, the inner one on the target. Each case
            // prepares its own statement, and the called loop closes it in a finally block. The
            // SubProgressMonitor takes model.size() units of the parent task, and
            // SUPPRESS_SUBTASK_LABEL keeps the row labels from replacing the file label.
            switch (formatFrom) {
                case GI_RNA:

                    switch (formatTo) {
                        case GI_RNA:
                            // An equal source and target is rejected before any row is touched,
                            // and the file is not rewritten.
                            throw new SwitchDbIncompatibleFormats("Input and output formats are the same");

                        case GI_NUCLEOTIDE:
                        	// GI to GI runs through giToGi, which binds the key exactly as read.
                        	giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToGiNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            
                            break;

                        case GI_PROTEIN:
                            giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToGiProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_RNA:
                            // GI to accession binds the GI unchanged; the selected accession is
                            // written with whatever version the database holds.
                            giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToAccessionRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_NUCLEOTIDE:
                            giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToAccessionNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_PROTEIN:
                            giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToAccessionProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_ID:
                        	// giToGeneId only delegates to giToGi; the query alone decides what is
                        	// written.
                        	giToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToGeneId), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_SYMBOL:
                            giToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryGiRnaToSymbol), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        // Only GI_PROTEIN has a UNIPROT case, so this source cannot be converted
                        // to UniProt.
                        case UNIPROT:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");

                        case INTERPRO:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");
                    }
                    // Reached after a conversion or when the target has no case here; in both
                    // cases saveDocument runs next.
                    break;

                case GI_NUCLEOTIDE:

                    switch (formatTo) {
                        case GI_RNA:
                            // Genomic GI sources use the same loop as RNA sources; only the query
                            // differs.
                            giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToGiRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_NUCLEOTIDE:
                            throw new SwitchDbIncompatibleFormats("Input and output formats are the same");

                        case GI_PROTEIN:
                            giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToGiProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_RNA:
                            // Same loop as the RNA-GI branch, with the genomic GI column as
                            // filter.
                            giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToAccessionRna), new SubProgressMonitor(monitor, model.size(),	SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_NUCLEOTIDE:
                            giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToAccessionNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_PROTEIN:
                            giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToAccessionProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_ID:
                        	// GeneID lookup for a genomic GI, delegated to giToGi.
                        	giToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToGeneId), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_SYMBOL:
                            // Symbol lookup for a genomic GI, restricted by the query's tax_id
                            // filter.
                            giToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryGiNucleotideToSymbol), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case UNIPROT:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");

                        case INTERPRO:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");
                    }
                    break;

                case GI_PROTEIN:

                    switch (formatTo) {
                        case GI_RNA:
                            // Protein GI to RNA GI through giToGi.
                            giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToGiRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_NUCLEOTIDE:
                            giToGi((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToGiNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_PROTEIN:
                            throw new SwitchDbIncompatibleFormats("Input and output formats are the same");

                        case ACCESSION_RNA:
                            // Protein GI to accession through giToAccession.
                            giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToAccessionRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_NUCLEOTIDE:
                            giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToAccessionNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_PROTEIN:
                            giToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToAccessionProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_ID:
                        	giToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToGeneId), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_SYMBOL:
                            giToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryGiProteinToSymbol), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case UNIPROT:
                            // The only UniProt conversion: giToUniprot adds the 'g' prefix to the
                            // key before it queries gi2uniprot.
                            giToUniprot((PreparedStatement) this.connection.prepareStatement(this.queryGiToUniprot), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case INTERPRO:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");
                    }
                    break;

                case ACCESSION_RNA:

                    switch (formatTo) {
                        case GI_RNA:
                            // Accession sources go through accessionToGi or accessionToAccession,
                            // which add ".%" to keys with no version suffix.
                            accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToGiRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_NUCLEOTIDE:
                            accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToGiNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_PROTEIN:
                            accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToGiProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_RNA:
                            throw new SwitchDbIncompatibleFormats("Input and output formats are the same");

                        case ACCESSION_NUCLEOTIDE:
                            // Accession to accession, with the key widened to any version when it
                            // has none.
                            accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToAccessionNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_PROTEIN:
                            accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToAccessionProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_ID:
                            // accessionToGeneId delegates to accessionToGi, so GeneID lookups also
                            // get the version wildcard.
                            accessionToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToGeneId), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_SYMBOL:
                            // accessionToSymbol also delegates to accessionToGi and the wildcard,
                            // then goes through the tax_id-filtered join.
                            accessionToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryAccessionRnaToSymbol), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case UNIPROT:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");

                        case INTERPRO:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");
                    }
                    break;

                case ACCESSION_NUCLEOTIDE:

                    switch (formatTo) {
                        case GI_RNA:
                            // Genomic accession source, handled by the same loops as the RNA
                            // accession source.
                            accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToGiRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_NUCLEOTIDE:
                            accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToGiNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_PROTEIN:
                            accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToGiProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_RNA:
                            // Genomic accession to RNA accession through accessionToAccession.
                            accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToAccessionRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_NUCLEOTIDE:
                            throw new SwitchDbIncompatibleFormats("Input and output formats are the same");

                        case ACCESSION_PROTEIN:
                            accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToAccessionProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_ID:
                            accessionToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToGeneId), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_SYMBOL:
                            accessionToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryAccessionNucleotideToSymbol), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case UNIPROT:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");

                        case INTERPRO:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");
                    }
                    break;

                case ACCESSION_PROTEIN:

                    switch (formatTo) {
                        case GI_RNA:
                            // Protein accession to GI through accessionToGi.
                            accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToGiRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_NUCLEOTIDE:
                            accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToGiNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_PROTEIN:
                            accessionToGi((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToGiProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_RNA:
                            // Protein accession to other accession kinds through
                            // accessionToAccession.
                            accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToAccessionRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_NUCLEOTIDE:
                            accessionToAccession((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToAccessionNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_PROTEIN:
                            throw new SwitchDbIncompatibleFormats("Input and output formats are the same");

                        case GENE_ID:
                            // Protein accession to GeneID, again with the version wildcard.
                            accessionToGeneId((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToGeneId), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_SYMBOL:
                            accessionToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryAccessionProteinToSymbol), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case UNIPROT:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");

                        case INTERPRO:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");
                    }

                    break;

                case GENE_ID:

                    switch (formatTo) {
                        case GI_RNA:
                        	// GeneID sources go through geneIdToGi and geneIdToAccession, which
                        	// both delegate to giToGi, so the key is bound unchanged with no
                        	// wildcard.
                        	geneIdToGi((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToGiRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_NUCLEOTIDE:
                        	geneIdToGi((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToGiNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_PROTEIN:
                        	geneIdToGi((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToGiProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_RNA:
                        	// geneIdToAccession delegates to giToGi rather than giToAccession; the
                        	// two loops take the same steps, so the output does not change.
                        	geneIdToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToAccessionRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_NUCLEOTIDE:
                        	geneIdToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToAccessionNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_PROTEIN:
                        	geneIdToAccession((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToAccessionProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_ID:
                            // equal input and output formats
                            throw new SwitchDbIncompatibleFormats("Input and output formats are the same");

                        case GENE_SYMBOL:
                            // Uses the '=' query on gene_info.GeneID, not a LIKE match.
                            geneIdToSymbol((PreparedStatement) this.connection.prepareStatement(this.queryGeneIdToSymbol), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case UNIPROT:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");

                        case INTERPRO:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");
                    }
                    break;

                case GENE_SYMBOL:

                    switch (formatTo) {
                        case GI_RNA:
                            // Symbol sources are bound unchanged, so LIKE matches the symbol
                            // exactly unless it contains '%' or '_'.
                            symbolToGi((PreparedStatement) this.connection.prepareStatement(this.querySymbolToGiRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_NUCLEOTIDE:
                            symbolToGi((PreparedStatement) this.connection.prepareStatement(this.querySymbolToGiNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_PROTEIN:
                            symbolToGi((PreparedStatement) this.connection.prepareStatement(this.querySymbolToGiProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_RNA:
                            // symbolToAccession delegates to giToAccession; no version wildcard is
                            // involved because the key is a symbol.
                            symbolToAccession((PreparedStatement) this.connection.prepareStatement(this.querySymbolToAccessionRna), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_NUCLEOTIDE:
                            symbolToAccession((PreparedStatement) this.connection.prepareStatement(this.querySymbolToAccessionNucleotide), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case ACCESSION_PROTEIN:
                            symbolToAccession((PreparedStatement) this.connection.prepareStatement(this.querySymbolToAccessionProtein), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_ID:
                            // symbolToGeneId runs the gene_info query without the join and keeps
                            // the first returned GeneID.
                            symbolToGeneId((PreparedStatement) this.connection.prepareStatement(this.querySymbolToGeneId), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GENE_SYMBOL:
                            // equal input and output formats
                            throw new SwitchDbIncompatibleFormats("Input and output formats are the same");

                        case UNIPROT:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");

                        case INTERPRO:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");
                    }
                    break;

                // A UniProt source lists only the three GI targets plus UNIPROT and INTERPRO.
                // Accession, GeneID and symbol targets have no case here.
                case UNIPROT:

                    switch (formatTo) {
                        case GI_RNA:
                            // All three GI targets run the same gi2uniprot query through
                            // uniprotToGi.
                            uniprotToGi((PreparedStatement) this.connection.prepareStatement(this.queryUniprotToGi), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_NUCLEOTIDE:
                            uniprotToGi((PreparedStatement) this.connection.prepareStatement(this.queryUniprotToGi), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case GI_PROTEIN:
                            uniprotToGi((PreparedStatement) this.connection.prepareStatement(this.queryUniprotToGi), new SubProgressMonitor(monitor, model.size(), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
                            break;

                        case UNIPROT:

                            // Equal source and target, rejected like the other same-format pairs.
                            throw new SwitchDbIncompatibleFormats("Input and output type are the same");

                        case INTERPRO:
                            // Incompatible formats
                            throw new SwitchDbIncompatibleFormats("Incompatible formats");
                    }
                    break;
            }

            // Overwrites the original file with the original headers and the changed rows; in
            // append mode the new header is added inside saveDocument.
            saveDocument(file, headers, model);

        } catch (final Exception e) {

            // Every failure, including incompatible formats, SQL errors, I/O errors and
            // cancellations, is wrapped here; run unwraps cancellations again.
            throw new InvocationTargetException(e);
        }
    }

    /**
     * Switch from GI to GI
     * 
     * @param stmt
     * @param monitor
     * @throws SQLException
     * @throws InterruptedException
     */
    private void giToGi(final PreparedStatement stmt, final IProgressMonitor monitor) throws SQLException, InterruptedException {
        // Generic single-value loop used by most conversions. For each row it binds the key cell,
        // runs the query, and stores the first result column of the first result row. An empty or
        // null value and a missing row both become "--UD--". Rows whose key is null, empty or
        // "--UD--" are left untouched, so in append mode such a row ends up one cell shorter than
        // the others.
        try {
            // The task size equals the units the parent gave this SubProgressMonitor, so the bar
            // advances smoothly by one unit per row.
            monitor.beginTask(TITLE, model.size());
            int counter = 1;

            for (int i = 0; i < model.size(); ++i) {

                // Stored in the shared field; the list is changed in place, so model sees every
                // change without being written back.
                row = model.get(i);

                // Assumes every parsed row has a cell at columnFrom; a shorter row would raise an
                // exception that aborts the whole file.
                final String key = row.get(columnFrom);

                // The "###,###" pattern groups thousands, so row 1234 of 5000 reads "Reading row
                // (1,234/5,000)" with the locale's grouping sign.
                monitor.subTask(
                		new StringBuilder("Reading row (")
                		.append(this.decimalFormat.format(counter++))
                		.append("/")
                		.append(this.decimalFormat.format(model.size()))
                		.append(")")
                		.toString());

                // "--UD--" keys, from an earlier conversion or from the input, are skipped rather
                // than looked up.
                if (key != null && key.length() > 0 && !key.equals("--UD--")) {
                    stmt.setString(1, key);

                    final ResultSet rs = stmt.executeQuery();

                    if (rs != null) {

                        // Only the first result row is used; the queries have no ORDER BY, so with
                        // several matches the database decides which comes first.
                        if (rs.next()) {

                            String output = rs.getString(1);

                            if (output == null || output.length() == 0) {
                                output = "--UD--";
                            }

                            // Replace mode overwrites columnTo; append mode adds a last cell,
                            // which lines up with the header saveDocument appends last.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, output);
                            } else {
                                row.add(output);
                            }

                            if (debug) {
                                System.out.println(new StringBuilder("Key: ")
                                		.append(key)
                                		.append(" -> ")
                                		.append(output)
                                		.toString());
                            }

                        } else {

                            // No matching database row: the marker is written so the output still
                            // shows that the row was looked up.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, "--UD--");
                            } else {
                                row.add("--UD--");
                            }

                            if (debug) {
                                System.out.println(new StringBuilder("Key: ")
                                		.append(key)
                                		.append(" -> null")
                                		.toString());
                            }
                        }
                    }
                }

                // One unit per row, whether the row was looked up or skipped, so the sub-task
                // always reaches model.size().
                monitor.worked(1);

                // Checked after every row; the InterruptedException leaves through the finally
                // block, which still closes the statement.
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } finally {
            // Closes the statement prepared in switchId for this file; each file gets a new one.
            stmt.close();

            monitor.done();
        }
    }

    /**
     * Switch from GI to Accession
     * 
     * @param stmt
     * @param monitor
     * @throws SQLException
     * @throws InterruptedException
     */
    private void giToAccession(final PreparedStatement stmt, final IProgressMonitor monitor) throws SQLException, InterruptedException {
        // Takes the same steps as giToGi: the key is bound as read, the first column of the first
        // row is stored, and no match or an empty value becomes "--UD--".
        try {
            monitor.beginTask(TITLE, model.size());
            int counter = 1;

            for (int i = 0; i < model.size(); ++i) {
                row = model.get(i);

                final String key = row.get(columnFrom);

                monitor.subTask(
                		new StringBuilder("Reading row (")
                		.append(this.decimalFormat.format(counter++))
                		.append("/")
                		.append(this.decimalFormat.format(model.size()))
                		.append(")")
                		.toString());

                // Null, empty and "--UD--" keys are skipped and leave the row unchanged.
                if (key != null && key.length() > 0 && !key.equals("--UD--")) {

                    stmt.setString(1, key);

                    ResultSet rs = stmt.executeQuery();

                    if (rs != null) {

                        if (rs.next()) {

                            String output = rs.getString(1);

                            if (output == null || output.length() == 0) {
                                output = "--UD--";
                            }

                            // Replace or append, chosen by newColumnName as in the other loops.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, output);
                            } else {
                                row.add(output);
                            }

                            if (debug) {
                                System.out.println(new StringBuilder("Key: ")
                                		.append(key)
                                		.append(" -> ")
                                		.append(output)
                                		.toString());
                            }

                        } else {

                            // No result row: the marker is written in the same position a value
                            // would have been.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, "--UD--");
                            } else {
                                row.add("--UD--");
                            }

                            if (debug) {
                                System.out.println(new StringBuilder("Key: ")
                                		.append(key)
                                		.append(" -> null")
                                		.toString());
                            }
                        }
                    }
                }

                // Progress advances once per row, skipped rows included.
                monitor.worked(1);

                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } finally {
            // The statement is closed even after a cancellation or SQL error.
            stmt.close();

            monitor.done();
        }
    }

    /**
     * GI to GeneID needs no special key handling, so the generic loop is used with the GeneID
     * query.
     */
    private void giToGeneId(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	giToGi(stmt, monitor);
    }

    /**
     * GeneID keys are bound unchanged through the generic loop.
     */
    private void geneIdToGi(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	giToGi(stmt, monitor);
    }

    /**
     * Routed through accessionToGi so that an unversioned accession key gets the ".%" version
     * wildcard.
     */
    private void accessionToGeneId(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	
    	accessionToGi(stmt, monitor);
    }

    /**
     * GeneID keys need no wildcard, so the generic loop is used.
     */
    private void geneIdToAccession(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	
    	giToGi(stmt, monitor);
    }

    /**
     * The tax_id filter lives in the query; the loop is the generic one.
     */
    private void giToSymbol(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	
    	giToGi(stmt, monitor);
    }

    /**
     * Symbols are bound unchanged through the generic loop.
     */
    private void symbolToGi(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	
    	giToGi(stmt, monitor);
    }

    /**
     * Routed through accessionToGi for the version wildcard before the symbol join.
     */
    private void accessionToSymbol(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	
    	accessionToGi(stmt, monitor);
    }

    /**
     * Goes through giToAccession, which binds the symbol unchanged.
     */
    private void symbolToAccession(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	
    	giToAccession(stmt, monitor);
    }

    /**
     * Runs the '=' GeneID query through the generic loop.
     */
    private void geneIdToSymbol(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	
    	giToGi(stmt, monitor);
    }

    /**
     * Keeps the first GeneID returned for the symbol.
     */
    private void symbolToGeneId(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	
    	giToGi(stmt, monitor);
    }

    /**
     * The same gi2uniprot query serves all three GI targets; the key is bound as read, with no
     * prefix added.
     */
    private void uniprotToGi(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
    	
    	giToGi(stmt, monitor);
    }

    /**
     * Switch from GI to GO
     * 
     * @param stmt
     * @param monitor
     * @throws SQLException
     * @throws InterruptedException
     */
    private void giToGo(PreparedStatement stmt, IProgressMonitor monitor) throws SQLException, InterruptedException {
        // Collects every GO row for the key, keeps rows with all four fields non-empty, and sorts
        // them by term. Rows with equal terms are grouped and getBestMap keeps one per group. The
        // kept entries are joined into one cell as "[C] id:term(ev);" entries, otherwise "--UD--"
        // is written, placed by newColumnName like the other loops.
        try {
            monitor.beginTask(TITLE, model.size());
            int counter = 1;

            List<Map<String, String>> listGoMaps = new ArrayList<>();

            for (int i = 0; i < model.size(); ++i) {
                row = model.get(i);

                final String key = row.get(columnFrom);

                // Reset for each row so GO entries of one key never mix with those of the next.
                listGoMaps = new ArrayList<>();
                StringBuilder builderGo = new StringBuilder();

                monitor.subTask(
                		new StringBuilder("Reading row (")
                		.append(this.decimalFormat.format(counter++))
                		.append("/")
                		.append(this.decimalFormat.format(model.size()))
                		.append(")")
                		.toString());

                if (key != null && key.length() > 0 && !key.equals("--UD--")) {
                    stmt.setString(1, key);
                    final ResultSet rs = stmt.executeQuery();

                    if (rs != null) {

                        while (rs.next()) {

                            final String goId = rs.getString(1);
                            final String goEvidence = rs.getString(2);
                            final String goTerm = rs.getString(3);
                            final String goCategory = rs.getString(4);

                            // An entry is kept only when all four fields are non-empty; dropped
                            // entries take no part in choosing the best evidence.
                            if (goId.length() > 0 && goEvidence.length() > 0 && goTerm.length() > 0 & goCategory.length() > 0) {
                                // Each entry is a map keyed "id", "ev", "term" and "category";
                                // getBestMap and the formatting below read these keys.
                                listGoMaps.add(new HashMap<String, String>() {
                                    {
                                        put("id", goId);
                                        put("ev", goEvidence);
                                        put("term", goTerm);
                                        put("category", goCategory);
                                    }
                                });
                            }

                        }

                        // sort by GO term
                        Collections.sort(listGoMaps, new Comparator<Map<String, String>>() {
                            // Sorting by term places equal terms next to each other, which the
                            // single grouping pass below depends on.
                            @Override
                            public int compare(Map<String, String> o1, Map<String, String> o2) {
                                return o1.get("term").compareTo(o2.get("term"));
                            }
                        });

                        List<Map<String, String>> bestGoMaps = new ArrayList<>();

                        List<Map<String, String>> currentGoMaps = new ArrayList<>();
                        String currentTerm = null;
                        String term;

                        // One pass splits the sorted list into runs of equal terms; for terms A,
                        // A, B it forms the groups [A, A] and [B], closing a group when the term
                        // changes.
                        for (int j = 0; j < listGoMaps.size(); ++j) {
                            term = listGoMaps.get(j).get("term");

                            if (currentTerm == null) {
                                currentGoMaps.add(listGoMaps.get(j));
                            } else {

                                if (currentTerm.equals(term)) {
                                    currentGoMaps.add(listGoMaps.get(j));

                                } else {
                                    // Null when no entry of the group has an evidence code listed
                                    // in ARRAY_EV; such a group adds nothing.
                                    Map<String, String> bestMap = getBestMap(currentGoMaps);

                                    if (bestMap != null) {
                                        bestGoMaps.add(getBestMap(currentGoMaps));
                                    }

                                    // Starts a new group with the entry whose term ended the
                                    // previous one.
                                    currentGoMaps = new ArrayList<>();
                                    currentGoMaps.add(listGoMaps.get(j));
                                }
                            }

                            // Updated on every entry so the next comparison is against the term
                            // just seen.
                            currentTerm = term;

                        }

                        // add last sub collection
                        Map<String, String> bestMap = getBestMap(currentGoMaps);

                        // With no kept entries the last group is empty, getBestMap returns null,
                        // and nothing is added.
                        if (bestMap != null) {
                            bestGoMaps.add(bestMap);
                        }

                        if (bestGoMaps != null && bestGoMaps.size() > 1) {

                            for (Map<String, String> m : bestGoMaps) {
                                // Category "Function", id "X1", term "t" and evidence "IDA" give
                                // "[F] X1:t(IDA);", using only the first letter of the category.
                                builderGo.append(new StringBuilder("[")
                                		.append(m.get("category").charAt(0))
                                		.append("] ")
                                		.append(m.get("id"))
                                		.append(":")
                                		.append(m.get("term"))
                                		.append("(")
                                		.append(m.get("ev"))
                                		.append(");")
                                		.toString());
                            }

                        } else {
                            builderGo.append("--UD--");
                        }

                        // Replace or append, as in the other loops; only keys that passed the
                        // check above reach this point.
                        if (newColumnName == null || newColumnName.length() == 0) {
                            row.set(columnTo, builderGo.toString());
                        } else {
                            row.add(builderGo.toString());
                        }
                    }

                }

                // One unit per row, matching the task size set at the start.
                monitor.worked(1);

                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } finally {
            // Closes the statement whether the loop finished, failed or was cancelled.
            stmt.close();

            monitor.done();
        }
    }

    /**
     * Switch from Accession to GI
     * 
     * @param stmt
     * @param monitor
     * @throws SQLException
     * @throws InterruptedException
     */
    private void accessionToGi(final PreparedStatement stmt, final IProgressMonitor monitor) throws SQLException, InterruptedException {
        // Same steps as giToGi, except that an accession key with no ".digits" suffix is widened
        // to match any version before it is bound, so the LIKE query finds versioned records.
        try {
            monitor.beginTask(TITLE, model.size());
            int counter = 1;

            for (int i = 0; i < model.size(); ++i) {
                row = model.get(i);

                String key = row.get(columnFrom);

                if (key != null) {

                    // accession without version: match any version
                    if (key.length() > 0 && !key.matches("^.+\\.\\d+$")) {
                        // For example "AB123" becomes "AB123.%", while "AB123.4" is already
                        // versioned and stays as it is.
                        key = new StringBuilder(key)
                        		.append(".%")
                        		.toString();
                    }
                }

                monitor.subTask(
                		new StringBuilder("Reading row (")
                		.append(this.decimalFormat.format(counter++))
                		.append("/")
                		.append(this.decimalFormat.format(model.size()))
                		.append(")")
                		.toString());

                // Tested on the key after widening; null and empty keys leave the row unchanged.
                if (key != null && key.length() > 0 && !key.equals("--UD--")) {

                    // The widened key is what the LIKE placeholder receives, so any version can
                    // match.
                    stmt.setString(1, key);

                    ResultSet rs = stmt.executeQuery();

                    if (rs != null) {

                        // The first matching row wins, which with a wildcard may be any of several
                        // versions.
                        if (rs.next()) {

                            String output = rs.getString(1);

                            if (output == null || output.length() == 0) {
                                output = "--UD--";
                            }

                            // Replace or append, by newColumnName.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, output);
                            } else {
                                row.add(output);
                            }

                            // Prints the widened key, so debug output shows the ".%" suffix.
                            if (debug) {
                                System.out.println(new StringBuilder("Key: ")
                                		.append(key)
                                		.append(" -> ")
                                		.append(output)
                                		.toString());
                            }
                        } else {
                            // No row matched even with the wildcard: the marker is written.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, "--UD--");
                            } else {
                                row.add("--UD--");
                            }

                            if (debug) {
                                System.out.println(new StringBuilder("Key: ")
                                		.append(key)
                                		.append(" -> null")
                                		.toString());
                            }
                        }
                    }
                }

                // One unit per row, skipped rows included.
                monitor.worked(1);

                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } finally {
            // Releases the statement prepared in switchId for this file.
            stmt.close();

            monitor.done();
        }
    }

    /**
     * Switch from Accession to Accession
     * 
     * @param stmt
     * @param monitor
     * @throws SQLException
     * @throws InterruptedException
     */
    private void accessionToAccession(final PreparedStatement stmt, final IProgressMonitor monitor) throws SQLException, InterruptedException {
        // Identical steps to accessionToGi, including the version wildcard; only the target column
        // in the query differs.
        try {
            monitor.beginTask(TITLE, model.size());
            int counter = 1;

            for (int i = 0; i < model.size(); ++i) {
                row = model.get(i);

                String key = row.get(columnFrom);

                if (key != null) {

                    // accession without version: match any version
                    if (key.length() > 0 && !key.matches("^.+\\.\\d+$")) {
                        // For example "AB123" becomes "AB123.%"; a key already ending in ".digits"
                        // is kept as it is.
                        key = new StringBuilder(key)
                        		.append(".%")
                        		.toString();
                    }
                }

                monitor.subTask(
                		new StringBuilder("Reading row (")
                		.append(this.decimalFormat.format(counter++))
                		.append("/")
                		.append(this.decimalFormat.format(model.size()))
                		.append(")")
                		.toString());

                // Null and empty keys skip the lookup and leave the row unchanged.
                if (key != null && key.length() > 0 && !key.equals("--UD--")) {

                    stmt.setString(1, key);

                    ResultSet rs = stmt.executeQuery();

                    if (rs != null) {

                        // Only the first of possibly several matching versions is used.
                        if (rs.next()) {

                            String output = rs.getString(1);

                            if (output == null || output.length() == 0) {
                                output = "--UD--";
                            }

                            // Replace or append, by newColumnName.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, output);
                            } else {
                                row.add(output);
                            }

                            if (debug) {
                                System.out.println(new StringBuilder("Key: ")
                                		.append(key)
                                		.append(" -> ")
                                		.append(output)
                                		.toString());
                            }
                        } else {
                            // No match: the marker is written.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, "--UD--");
                            } else {
                                row.add("--UD--");
                            }

                            if (debug) {
                                System.out.println(new StringBuilder("Key: ")
                                		.append(key)
                                		.append(" -> null")
                                		.toString());
                            }
                        }
                    }
                }

                // Progress and cancellation are handled per row as in the other loops.
                monitor.worked(1);

                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } finally {
            // Closes the statement even when an exception ends the loop.
            stmt.close();

            monitor.done();
        }
    }

    /**
     * Switch from GI to UNIPROT
     * 
     * @param stmt
     * @param monitor
     * @throws SQLException
     * @throws InterruptedException
     */
    private void giToUniprot(final PreparedStatement stmt, final IProgressMonitor monitor) throws SQLException, InterruptedException {
        // Same steps as giToGi, except that keys are prefixed with 'g' before lookup and there is
        // no debug output. The first uniprot value found is written, with "--UD--" for no match or
        // an empty value.
        try {
            monitor.beginTask(TITLE, model.size());
            int counter = 1;

            for (int i = 0; i < model.size(); ++i) {
                row = model.get(i);

                String key = row.get(columnFrom);

                // A key whose first character is not 'g' gets the 'g' that gi2uniprot stores GIs
                // with. Other keys are bound as read.
                if (key != null && key.length() > 0 && key.charAt(0) != 'g') {
                    // For example "12345" is bound as "g12345"; a key that already starts with 'g'
                    // is bound unchanged.
                    key = "g" + key;
                }

                monitor.subTask(
                		new StringBuilder("Reading row (")
                		.append(this.decimalFormat.format(counter++))
                		.append("/")
                		.append(this.decimalFormat.format(model.size()))
                		.append(")")
                		.toString());

                // Tested on the prefixed key.
                if (key != null && key.length() > 0 && !key.equals("--UD--")) {
                    stmt.setString(1, key);

                    ResultSet rs = stmt.executeQuery();

                    if (rs != null) {

                        if (rs.next()) {

                            String output = rs.getString(1);

                            if (output == null || output.length() == 0) {
                                output = "--UD--";
                            }

                            // Replace or append, by newColumnName.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, output);
                            } else {
                                row.add(output);
                            }

                        } else {

                            // No gi2uniprot row: the marker is written.
                            if (newColumnName == null || newColumnName.length() == 0) {
                                row.set(columnTo, "--UD--");
                            } else {
                                row.add("--UD--");
                            }
                        }
                    }
                }

                // One unit per row, skipped rows included.
                monitor.worked(1);

                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } finally {
            // Closes the statement prepared in switchId.
            stmt.close();

            monitor.done();
        }
    }

    /**
     * Return the entry with the best evidence code, following the order of ARRAY_EV
     * 
     * @param equalMaps
     *            - GO entries with the same term
     * @return best entry, or null if none has a known evidence code
     */
    private Map<String, String> getBestMap(List<Map<String, String>> equalMaps) {

        @SuppressWarnings("unused")
        Map<String, String> res = new HashMap<>();

        // sort by evidence code
        Collections.sort(equalMaps, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                return o1.get("ev").compareTo(o2.get("ev"));
            }
        });

        // select best by order
        for (String ev : ARRAY_EV) {

            // binarySearch calls the comparator with a list element first and the searched code
            // second, which is why the casts below go in that order.
            int currentIndex = Collections.binarySearch(equalMaps, ev, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    return ((Map<String, String>) o1).get("ev").compareTo((String) o2);
                }
            });

            // if found
            if (currentIndex >= 0) {

                return equalMaps.get(currentIndex);
            }
        }

        // Reached for an empty list or when no entry has a code from ARRAY_EV.
        return null;
    }

    /**
     * Writes the file from scratch. Each header, then the new column name in append mode, then
     * each row's cells are wrapped in '"' and followed by ';', so every line ends with a trailing
     * separator. Headers "id" and "name" become "id";"name"; on the first line. A null cell is
     * written as the text null, as StringBuilder does.
     */
    private void saveDocument(final File file, final String[] headers, final List<List<String>> model) throws Exception {

        try {

            // FileWriter truncates the file when it opens it, so a failure while writing leaves
            // the file partly written; it also uses the platform's default character encoding.
            final BufferedWriter writer = new BufferedWriter(new FileWriter(file));

            try {

                // The headers come from the original parse; their number does not change in
                // replace mode.
                for (final String h : headers) {
                    writer.append(new StringBuilder()
                    		.append(DEFAULT_DELIMITER)
                    		.append(h)
                    		.append(DEFAULT_DELIMITER).append(DEFAULT_SEPARATOR)
                    		.toString());
                }

                // Written after all original headers, matching the cell that append mode adds at
                // the end of each row.
                if (newColumnName != null && newColumnName.length() > 0) {
                    writer.append(new StringBuilder()
                    		.append(DEFAULT_DELIMITER)
                    		.append(newColumnName)
                    		.append(DEFAULT_DELIMITER).append(DEFAULT_SEPARATOR)
                    		.toString());
                }

                // newLine writes the platform's line separator, so line endings follow the machine
                // that runs the job.
                writer.newLine();

                for (final List<String> row : model) {

                    // Every cell of the row is written, however many there are, so shorter or
                    // longer rows keep their own length.
                    for (final String field : row) {
                        writer.append(new StringBuilder()
                        		.append(DEFAULT_DELIMITER)
                        		.append(field)
                        		.append(DEFAULT_DELIMITER).append(DEFAULT_SEPARATOR)
                        		.toString());
                    }

                    writer.newLine();
                }

            } finally {
                // Closing flushes the buffer; it runs even when a write fails.
                writer.close();
            }

        } catch (final Exception ex) {

            // Any I/O failure is wrapped and passed up to switchId, which wraps it again for run.
            throw new Exception(ex);
        }
    }

    /**
     * Turns on stdout tracing of each key and result in the loops that print, and stack traces in
     * run; it has to be called before run to have an effect there.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Thrown by switchId for an equal or unsupported format pair. Being a non-static inner class,
     * each instance is tied to this runnable, and it reaches the caller inside an
     * InvocationTargetException.
     */
    public class SwitchDbIncompatibleFormats extends Exception {

        /**
         * Holds the text returned by getMessage, which is overridden to return this field instead
         * of the message of Exception.
         */
        private String message;

        /**
         * Stores only the message; no cause is attached.
         */
        public SwitchDbIncompatibleFormats(String message) {
            this.message = message;
        }

        /**
         * Returns the stored text, for example "Incompatible formats", so it appears when the
         * wrapping exception is reported.
         */
        @Override
        public String getMessage() {
            return this.message;
        }

    }
}
