/*
 * Adds Gene Ontology annotations, read from a MySQL database, to CSV files and rewrites each file
 * in place; enzyme codes and InterPro IDs can be added as well. run opens the connection and
 * prepares the queries once, then hands each file to searchGo with its share of the progress
 * budget. searchGo parses the file with CSVUtils and takes the key from the configured column of
 * each row. It turns the key into GO terms through GeneID or GI lookups, with a UniProt fallback,
 * and appends count, term and evidence columns to that row's own list. Duplicate terms are reduced
 * by getBestMap to the entry whose evidence code ranks highest in ARRAY_EV, then saveDocument
 * overwrites the file and shutdown must be called separately to close the database resources.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.utils.PreferenceManager;
import com.mysql.jdbc.Driver;
import com.mysql.jdbc.PreparedStatement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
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
import org.eclipse.swt.widgets.Shell;

public class SearchGoBatchRunnable implements IRunnableWithProgress {
	/**
	 * Passed to setQueryTimeout, so the unit is seconds; every prepared statement gets the same
	 * limit.
	 */
	private final int TIMEOUT = 10;
	/**
	 * Placeholder written into appended columns when a lookup yields nothing, so every row still
	 * gets the same number of extra fields.
	 */
	private final String NULLSTRING = "--UD--";
	public static final int FILE_NOT_FOUND = -1;
	/**
	 * Index positions match the columnType values tested in searchGo: 0 means the key column holds
	 * GI values, 1 means it holds accessions.
	 */
	public static final String[] COLTYPE = { "GI", "Accession" };
	private final String DB_SERVER;
	private final String DB_USER;
	private final String DB_PASS;
	/**
	 * Used only for writing output, so a file read with another detected separator or delimiter is
	 * always written back with ';' and '"'.
	 */
	private final char DEFAULT_SEPARATOR = ';';
	private final char DEFAULT_DELIMITER = '"';
	/**
	 * Keyed by a file's absolute path, with that file's line count as the value; run sums the
	 * values for the total progress and gives each file its own count as sub-monitor ticks.
	 */
	private Map<String, Integer> mapLines;
	private File[] listFiles;
	/** Database Connection */
	private Connection connection;
	/** Statements for Gene Ontology search */
	private PreparedStatement stmGoByGi, stmGoByAccession,
			/** Statements for Enzyme code search */
			stmEcByGo,
			/** Statements for Interpro search */
			stmInterproByGi, stmUniprotByGi, stmInterproByUniprot, stmGiByAccession,
			/** Statements */
			stmGeneIdByGi, stmGeneIdByAccession, stmGoByGeneId;
	private PreparedStatement stmGoByUniprot;
	/** Current row with values */
	private List<String> row;
	/** Configuration of program execution */
	private boolean addEnzymeCodes = false;
	private boolean addInterPro = false;
	/** RegEx patterns for Enzyme code search */
	private final String PATTERN_EC = "EC:\\s*\\d+\\.\\d+\\.\\d+\\.\\d+";
	/** Lists contained Enzyme codes and Interpro IDs */
	private List<String> ecList = null, interproList = null;
	/** DecimalFormat for conversion of double and integer values to string */
	private DecimalFormat df = new DecimalFormat("###.###");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/** Column and column type that used for search in database. */
	private int column, columnType;
	/** Debug info */
	private boolean debug = false;
	/** Helper class for CSV file parsing */
	private CSVUtils csvUtils;
	/** Model with data */
	private List<List<String>> model;
	/** Column count of parsed CSV file */
	private int columnCount;
	/** SQL queries */
	private final String queryGoByGi = "SELECT "
			+ "go.GO_ID, go.Evidence, go.GO_term, go.Category "
			+ "FROM gene2go AS go "
			+ "JOIN gene2accession AS ga ON ga.GeneID=go.GeneID "
			+ "WHERE ga.RNA_nucleotide_gi LIKE ? "
			+ "OR ga.genomic_nucleotide_gi LIKE ? "
			+ "OR ga.protein_gi LIKE ?";
	private final String queryGoByAccession = "SELECT "
			+ "go.GO_ID, go.Evidence, go.GO_term, go.Category "
			+ "FROM gene2go AS go "
			+ "JOIN gene2accession AS ga ON ga.GeneID=go.GeneID "
			+ "WHERE ga.RNA_nucleotide_accession LIKE ? "
			+ "OR ga.genomic_nucleotide_accession LIKE ? "
			+ "OR ga.protein_accession LIKE ?";
	private final String queryGeneIdByGi = "SELECT DISTINCT "
			+ "(ga.GeneID) "
			+ "FROM gene2accession AS ga "
			+ "WHERE ga.RNA_nucleotide_gi LIKE ? "
			+ "OR ga.genomic_nucleotide_gi LIKE ? "
			+ "OR ga.protein_gi LIKE ?";
	private final String queryGeneIdByAccession = "SELECT "
			+ "ga.GeneID"
			+ "FROM gene2accession AS ga"
			+ "WHERE ga.RNA_nucleotide_accession LIKE ? "
			+ "OR ga.genomic_nucleotide_accession LIKE ? "
			+ "OR ga.protein_accession LIKE ?";
	private final String queryGoByGeneId = "SELECT "
			+ "go.GO_ID, go.Evidence, go.GO_term, go.Category "
			+ "FROM gene2go AS go "
			+ "WHERE go.GeneID=?";
	private final String queryEcByGo = "SELECT "
			+ "ec2go.ecid, ec2go.ec_desc, ec2go.go "
			+ "FROM ec2go "
			+ "WHERE ec2go.go LIKE ?";
	private final String queryInterproByGi = "SELECT "
			+ "p.interpro FROM protein2ipr AS p "
			+ "JOIN gi2uniprot AS g ON g.uniprot LIKE p.uniprot "
			+ "WHERE g.gi LIKE ?";
	private final String queryUniprotByGi = "SELECT "
			+ "g.uniprot "
			+ "FROM gi2uniprot AS g "
			+ "WHERE g.gi LIKE ?";
	private final String queryInterproByUniprot = "SELECT "
			+ "p.interpro "
			+ "FROM protein2ipr AS p "
			+ "WHERE p.uniprot LIKE ?";
	private final String queryGiByAccession = "SELECT protein_gi, genomic_nucleotide_gi, RNA_nucleotide_gi "
			+ "FROM gene2accession "
			+ "WHERE protein_accession LIKE ? "
			+ "OR genomic_nucleotide_accession LIKE ? " + "OR RNA_nucleotide_accession LIKE ?";
	private final String queryGoByUniprot = "SELECT "
			+ "go.GO_ID AS id, go.Evidence AS evidence, go.Aspect AS category, "
			+ "REPLACE(ec.ec_desc, 'GO:', '') AS term "
			+ "FROM goa_uniprot AS go "
			+ "JOIN ec2go AS ec ON ec.go LIKE go.GO_ID "
			+ "WHERE go.UniprotKB LIKE ?";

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
		}
	};
	/** Group is used for the definition of evidence code quality */
	private final String[] ARRAY_EV = { "EXP", "IDA", "IPI", "IMP", "IGI", "IEP", "ISS", "ISO", "ISA", "ISM", "IGC", "RCA",
			"TAS", "NAS", "IC", "ND", "IEA", "NR" };

	public SearchGoBatchRunnable(Shell shell, File[] listFiles, Map<String, Integer> mapLines,
			int column, int columnType, boolean addEnzymeCodes, boolean addInterPro) {
		this.DB_SERVER = new StringBuilder("jdbc:mysql://")
				.append(PreferenceManager.getInstance().get("ssh_host",
						"")).append("/")
				.append(PreferenceManager.getInstance().get("DB_PIPELINE",
						"")).toString();
		this.DB_USER = PreferenceManager.getInstance().get("DB_USER", "");
		this.DB_PASS = PreferenceManager.getInstance().get("DB_PASS", "");
		this.listFiles = listFiles;
		this.mapLines = mapLines;
		this.column = column;
		this.columnType = columnType;
		this.addEnzymeCodes = addEnzymeCodes;
		this.addInterPro = addInterPro;
	}

	/**
	 * Must run before any lookup method, because every query goes through the statement fields
	 * assigned here; the same statement objects are reused for every row by resetting their
	 * parameters.
	 */
	private void initConnection() throws SQLException {
		// Registers the MySQL driver explicitly so DriverManager can resolve the jdbc:mysql URL
		// built in the constructor.
		DriverManager.registerDriver(new Driver());
		this.connection = DriverManager
				.getConnection(this.DB_SERVER, this.DB_USER, this.DB_PASS);
		// The cast to the MySQL driver's PreparedStatement type is needed because the fields are
		// declared with that type rather than the java.sql interface.
		stmGoByGi = (PreparedStatement) connection.prepareStatement(queryGoByGi);
		stmGoByAccession = (PreparedStatement) connection.prepareStatement(queryGoByAccession);
		stmEcByGo = (PreparedStatement) connection.prepareStatement(queryEcByGo);
		stmInterproByGi = (PreparedStatement) connection.prepareStatement(queryInterproByGi);
		stmUniprotByGi = (PreparedStatement) connection.prepareStatement(queryUniprotByGi);
		stmInterproByUniprot = (PreparedStatement) connection
				.prepareStatement(queryInterproByUniprot);
		stmGiByAccession = (PreparedStatement) connection.prepareStatement(queryGiByAccession);
		stmGeneIdByGi = (PreparedStatement) connection.prepareStatement(queryGeneIdByGi);
		stmGeneIdByAccession = (PreparedStatement) connection
				.prepareStatement(queryGeneIdByAccession);
		stmGoByGeneId = (PreparedStatement) connection.prepareStatement(queryGoByGeneId);
		stmGoByUniprot = (PreparedStatement) connection.prepareStatement(queryGoByUniprot);

		/** Query timeout in seconds */
		stmGoByGi.setQueryTimeout(TIMEOUT);
		stmGoByAccession.setQueryTimeout(TIMEOUT);
		stmEcByGo.setQueryTimeout(TIMEOUT);
		stmInterproByGi.setQueryTimeout(TIMEOUT);
		stmUniprotByGi.setQueryTimeout(TIMEOUT);
		stmInterproByUniprot.setQueryTimeout(TIMEOUT);
		stmGiByAccession.setQueryTimeout(TIMEOUT);
		stmGeneIdByGi.setQueryTimeout(TIMEOUT);
		stmGeneIdByAccession.setQueryTimeout(TIMEOUT);
		stmGoByGeneId.setQueryTimeout(TIMEOUT);
		stmGoByUniprot.setQueryTimeout(TIMEOUT);
	}

	@Override
	/**
	 * Main method for Gene Ontology search
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			this.initConnection();

			// Starts at 1 so the label reads "(1/n)" for the first file.
			int counter = 1;
			int totalLineCount = 0;

			// The sum is the total number of progress ticks; each file's SubProgressMonitor later
			// consumes exactly its own entry from this map.
			for (String key : mapLines.keySet()) {
				totalLineCount += mapLines.get(key);
			}

			monitor.beginTask("Parse files", totalLineCount);

			for (File file : listFiles) {
				monitor.subTask(new StringBuilder("Parsing file")
						.append(" (").append(df.format(counter++)).append("/")
						.append(df.format(listFiles.length)).append("): ")
						.append(file.getName()).toString());
				// The map lookup uses the absolute path, so mapLines must hold an entry for each
				// file under that exact key.
				this.searchGo(file,
						new SubProgressMonitor(monitor, mapLines.get(file.getAbsolutePath()), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
				monitor.worked(1);

				// Cancellation is checked only between files; a cancel during a file makes
				// searchGo return 0 without saving, and the loop then stops here.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} catch (InterruptedException e) {
			// Cancellation is rethrown unwrapped so the caller can tell it apart from real
			// failures, which the next handler wraps.
			throw e;
		} catch (Exception e) {
			// Every other failure reaches the caller wrapped in InvocationTargetException.
			throw new InvocationTargetException(e);
		} finally {
			// Runs on success, cancellation and failure alike, closing the progress task.
			monitor.done();
		}
	}

	/**
	 * Search for Gene Ontology in one file method parse each row, get values
	 * from database and write parsed data to existent file.
	 * 
	 * @param csvFile
	 * @throws InterruptedException
	 * @throws SQLException
	 * @throws CSVUtils.ColumnCountNotDoneException
	 * @throws InvocationTargetException
	 * @throws IOException
	 */
	public int searchGo(File csvFile, IProgressMonitor monitor) throws InterruptedException,
			SQLException, CSVUtils.ColumnCountNotDoneException, InvocationTargetException, IOException {
		// A fresh CSVUtils is made per file and kept in a field, so the helper state of the
		// previous file is dropped.
		csvUtils = new CSVUtils(csvFile);
		String[] headers;

		// The detected separator is then used to detect the delimiter; the value 'N' is treated
		// below as "no delimiter", and each parse call picks the matching overload.
		char separator = CSVUtils.autodetectSeparator(csvFile.getAbsolutePath());
		char delimiter = CSVUtils.autodetectDelimiter(csvFile.getAbsolutePath(), separator);

		if (delimiter == 'N') {
			csvUtils.parseColumnCount(separator, new NullProgressMonitor());
		} else {
			csvUtils.parseColumnCount(separator, delimiter, new NullProgressMonitor());
		}
		// The column count from this first pass sizes the header read and the row parse that
		// follow.
		columnCount = csvUtils.getColumnCount();

		/** Read headers */
		if (delimiter == 'N') {
			headers = csvUtils.getHeaders(separator, columnCount);
		} else {
			headers = csvUtils.getHeaders(separator, delimiter, columnCount);
		}

		if (delimiter == 'N') {
			model = csvUtils.getRowsBuffered(columnCount, separator, true, false,
					new NullProgressMonitor());

			// This InterruptedException is thrown before the try block below, so it is not turned
			// into a 0 return and reaches run, which rethrows it.
			if (model == null) {
				throw new InterruptedException();
			}
		} else {
			model = csvUtils.getRowsBuffered(columnCount, separator, delimiter, true, false,
					new NullProgressMonitor());
		}

		// Row count of the parsed data; it becomes the unit count of the sub-monitor, one tick per
		// row.
		int modelLength = model.size();

		// Cancellation from here on is caught below. The method then returns 0 and the file is
		// not rewritten. Other errors reach the caller.
		try {
			monitor.beginTask("Gene Ontology search", modelLength);

			int counter = 0;

			for (int i = 0; i < modelLength; i++) {
				this.row = model.get(i);
				// Reading the key requires every row to have at least column + 1 fields, otherwise
				// get throws.
				String key = row.get(column);

				monitor.subTask(new StringBuilder("Parsing row")
						.append(" (").append(df.format(counter + 1)).append("/")
						.append(df.format(modelLength)).append(")").toString());

				List<Map<String, String>> goMapList = null;

				// GI path: GI to GeneID to gene2go. If getGeneIdByGi returns null, the GeneID
				// query runs with a null parameter, matches no rows and gives an empty list, which
				// triggers the UniProt fallback.
				if (columnType == 0) {
					// Find GO terms by GI
					String geneId = this.getGeneIdByGi(key);
					goMapList = this.getGoByGeneId(geneId);

					if (goMapList == null || goMapList.size() == 0) {
						String uniprot = this.getUniprotByGi(key);
						// getGoByUniprot returns null when no UniProt ID was found; that null
						// sends the row to the placeholder branch below.
						goMapList = this.getGoByUniprot(stmGoByUniprot, uniprot);
					}
				} else if (columnType == 1) {
					// Find GO terms by Accession
					if (debug) {
						System.out.println("Search GO by Accession");
					}

					// Accession path: the accession is first turned into a GI, then the GI-based
					// GO query is run with it; a null GI is bound as the parameter.
					String gi = this.getGiByAccession(key);
					goMapList = this.getGoByKey(stmGoByGi, gi);
				}

				// ecList and interproList are only filled when goMapList is non-null, and are only
				// read in the non-empty branch below, so values left over from an earlier row are
				// never written.
				if (addEnzymeCodes && goMapList != null) {
					ecList = this.getEcByGo(goMapList);
				}

				if (addInterPro && goMapList != null) {
					if (columnType == 0) {
						interproList = this.getInterproByGi(key);
					} else {
						interproList = this.getInterproByAccession(key);
					}
				}

				// Appends the same number of fields as the other branch, three plus one for each
				// enabled option, so the columns stay aligned with the headers that saveDocument
				// writes.
				if (goMapList == null || goMapList.size() == 0) {
					this.row.add("0"); // GO#
					this.row.add(NULLSTRING); // GO
					this.row.add(NULLSTRING); // Evidence codes

					if (addEnzymeCodes) {
						this.row.add(NULLSTRING); // Enzyme codes
					}

					if (addInterPro) {
						this.row.add(NULLSTRING); // Interpro
					}
				} else {
					// The count is the number of distinct terms left after filtering, e.g. two
					// surviving maps give "2".
					this.row.add(String.valueOf(goMapList.size()));
					// The GO and evidence strings are built from the same list in the same order,
					// so the n-th entry of one belongs with the n-th entry of the other.
					this.row.add(createGoString(goMapList));
					this.row.add(createEvidenceString(goMapList));

					if (addEnzymeCodes) {
						if (ecList == null) {
							this.row.add(NULLSTRING);
						} else {
							String ecString = createEnzymeString(ecList);

							// An empty list produces an empty string, which is replaced by the
							// placeholder, just like a null list.
							if (ecString == null || ecString.length() == 0) {
								this.row.add(NULLSTRING);
							} else {
								this.row.add(ecString);
							}
						}
					}

					if (addInterPro) {
						if (interproList == null) {
							this.row.add(NULLSTRING);
						} else {
							String interproString = createInterproString(interproList);

							if (interproString == null || interproString.length() == 0) {
								this.row.add(NULLSTRING);
							} else {
								this.row.add(interproString);
							}
						}
					}
				}

				counter++;
				monitor.worked(1);

				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

			// The file is rewritten only after every row has been processed, so a cancel inside
			// the loop leaves the original file untouched.
			saveDocument(csvFile, headers, model);

			// Returns the number of rows processed, which equals modelLength when the loop runs to
			// the end.
			return counter;
		} catch (InterruptedException ex) {
			if (debug) {
				ex.printStackTrace();
			}

			// A return value of 0 tells the caller the file was cancelled and not saved.
			return 0;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Create string with GO terms, description and category
	 * 
	 * @param listMaps
	 *            - list with term/description pairs (hashmap)
	 * @return string with values
	 */
	private String createGoString(List<Map<String, String>> listMaps) {
		// Each map becomes "[C]id:term;", where C is the first character of the category, e.g.
		// category "Function", id "GO:1" and term "x" give "[F]GO:1:x;"; the category must be
		// non-empty or substring throws.
		StringBuilder builder = new StringBuilder();

		for (Map<String, String> map : listMaps) {
			builder.append(new StringBuilder("[").append(map.get("category").substring(0, 1))
					.append("]").toString());
			builder.append(map.get("id"));
			builder.append(":");
			builder.append(map.get("term"));
			builder.append(";");
		}

		return builder.toString();
	}

	/**
	 * Joins the "ev" values in list order with a trailing ';' after each, e.g. IDA and IEA give
	 * "IDA;IEA;".
	 */
	private String createEvidenceString(List<Map<String, String>> listMaps) {
		StringBuilder builder = new StringBuilder();

		for (Map<String, String> map : listMaps) {
			builder.append(map.get("ev"));
			builder.append(";");
		}

		return builder.toString();
	}

	/**
	 * Each code is followed by ';', so an empty list gives an empty string, which searchGo then
	 * replaces with the placeholder.
	 */
	private String createEnzymeString(List<String> listEC) {
		StringBuilder builder = new StringBuilder();

		for (String ec : listEC) {
			builder.append(ec);
			builder.append(";");
		}

		return builder.toString();
	}

	/**
	 * Same joining rule as the enzyme string: the InterPro IDs are written in query order, each
	 * followed by ';'.
	 */
	private String createInterproString(List<String> listInterpro) {
		StringBuilder builder = new StringBuilder();

		for (String interpro : listInterpro) {
			builder.append(interpro);
			builder.append(";");
		}

		return builder.toString();
	}

	/**
	 * Search GO terms by GeneId, keeping the best evidence per term
	 * 
	 * @param key
	 *            - GeneId
	 * @return list of GO maps
	 * @throws SQLException
	 */
	private List<Map<String, String>> getGoByGeneId(String key) throws SQLException {
		if (debug) {
			System.out.println(new StringBuilder("Search GO by key: ").append(key)
					.append(" (").append(dateFormat.format(System.currentTimeMillis()))
					.append(")").toString());
		}

		List<Map<String, String>> listGoMaps = new ArrayList<Map<String, String>>();

		// The query has a single parameter, the GeneID compared with '='; a null key matches no
		// rows.
		stmGoByGeneId.setString(1, key);

		if (debug) {
			System.out.println(new StringBuilder("\t->Start query").append(" (")
					.append(dateFormat.format(System.currentTimeMillis())).append(")").toString());
		}
		ResultSet rs = stmGoByGeneId.executeQuery();
		if (debug) {
			System.out.println(new StringBuilder("\t->Start query").append(" (")
					.append(dateFormat.format(System.currentTimeMillis())).append(")").toString());
		}

		// Each result row becomes a map with the keys id, ev, term and category, which the string
		// builders and getBestMap read later.
		while (rs.next()) {
			final String goId = rs.getString(1);
			final String goEv = rs.getString(2);
			final String goTerm = rs.getString(3);
			final String goCategory = rs.getString(4);

			listGoMaps.add(new HashMap<String, String>() {
				{
					put("id", goId);
					put("ev", goEv);
					put("term", goTerm);
					put("category", goCategory);
				}
			});
		}

		if (debug) {
			System.out.println(new StringBuilder("\t->Start filtering GOs").append(" (")
					.append(dateFormat.format(System.currentTimeMillis())).append(")").toString());
		}

		// Sort by terms
		Collections.sort(listGoMaps, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get("term").compareTo(o2.get("term"));
			}
		});

		List<Map<String, String>> bestGoMaps = new ArrayList<Map<String, String>>();
		List<Map<String, String>> currentGoMaps = new ArrayList<Map<String, String>>();

		String currentTerm = null;

		// Walks the sorted list in runs of equal terms and keeps one map per run. Example:
		// (GO:1,IEA,t1), (GO:1,IDA,t1), (GO:2,ND,t2) give the runs t1 and t2, the best maps IDA
		// for t1 and ND for t2, so two maps are returned.
		for (int i = 0; i < listGoMaps.size(); i++) {
			String term = listGoMaps.get(i).get("term");

			if (currentTerm == null) {
				currentGoMaps.add(listGoMaps.get(i));
			} else if (currentTerm.equals(term)) {
				currentGoMaps.add(listGoMaps.get(i));
			} else {
				// A change of term closes the current run; a run whose evidence codes are all
				// missing from ARRAY_EV gives null and is dropped.
				Map<String, String> bestMap = getBestMap(currentGoMaps);

				if (bestMap != null) {
					bestGoMaps.add(getBestMap(currentGoMaps));
				}

				currentGoMaps = new ArrayList<Map<String, String>>();
				currentGoMaps.add(listGoMaps.get(i));
			}

			currentTerm = term;
		}

		// The last run is never closed inside the loop, so it is evaluated here; with no rows,
		// getBestMap sees an empty list and returns null, which yields an empty result.
		Map<String, String> bestMap = getBestMap(currentGoMaps);

		if (bestMap != null) {
			bestGoMaps.add(bestMap);
		}

		if (debug) {
			System.out.println(new StringBuilder("\t->Finished filtering GOs").append(" (")
					.append(dateFormat.format(System.currentTimeMillis())).append(")").toString());
		}

		return bestGoMaps;
	}

	/**
	 * Method for query search based on key (Gi or Accession)
	 * 
	 * @param statement
	 * @param key
	 *            - GI / Accession / GeneId
	 * @return hash map with term and description
	 * @throws SQLException
	 */
	private List<Map<String, String>> getGoByKey(PreparedStatement statement, String key)
			throws SQLException {
		if (debug) {
			System.out.println(new StringBuilder("Search GO by key: ").append(key)
					.append(" (").append(dateFormat.format(System.currentTimeMillis()))
					.append(")").toString());
		}

		List<Map<String, String>> listGoMaps = new ArrayList<Map<String, String>>();

		// The same key fills all three placeholders because the query ORs three columns; LIKE is
		// used, so '%' in the key acts as a wildcard.
		statement.setString(1, key);
		statement.setString(2, key);
		statement.setString(3, key);

		if (debug) {
			System.out.println(new StringBuilder("\t->Start query").append(" (")
					.append(dateFormat.format(System.currentTimeMillis())).append(")").toString());
		}

		ResultSet rs = statement.executeQuery();

		if (debug) {
			System.out.println(new StringBuilder("\t->Start query").append(" (")
					.append(dateFormat.format(System.currentTimeMillis())).append(")").toString());
		}

		// Column order here is id, evidence, term, category, matching both GI and accession GO
		// queries.
		while (rs.next()) {
			final String goId = rs.getString(1);
			final String goEv = rs.getString(2);
			final String goTerm = rs.getString(3);
			final String goCategory = rs.getString(4);

			listGoMaps.add(new HashMap<String, String>() {
				{
					put("id", goId);
					put("ev", goEv);
					put("term", goTerm);
					put("category", goCategory);
				}
			});
		}

		if (debug) {
			System.out.println(new StringBuilder("\t->Start filtering GOs").append(" (")
					.append(dateFormat.format(System.currentTimeMillis())).append(")").toString());
		}

		// Sort by terms
		Collections.sort(listGoMaps, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get("term").compareTo(o2.get("term"));
			}
		});

		List<Map<String, String>> bestGoMaps = new ArrayList<Map<String, String>>();
		List<Map<String, String>> currentGoMaps = new ArrayList<Map<String, String>>();

		String currentTerm = null;

		// Same grouping as in getGoByGeneId: consecutive runs of equal terms are reduced to their
		// best-evidence map.
		for (int i = 0; i < listGoMaps.size(); i++) {
			String term = listGoMaps.get(i).get("term");

			if (currentTerm == null) {
				currentGoMaps.add(listGoMaps.get(i));
			} else if (currentTerm.equals(term)) {
				currentGoMaps.add(listGoMaps.get(i));
			} else {
				Map<String, String> bestMap = getBestMap(currentGoMaps);

				if (bestMap != null) {
					bestGoMaps.add(getBestMap(currentGoMaps));
				}

				currentGoMaps = new ArrayList<Map<String, String>>();
				currentGoMaps.add(listGoMaps.get(i));
			}

			currentTerm = term;
		}

		Map<String, String> bestMap = getBestMap(currentGoMaps);

		if (bestMap != null) {
			bestGoMaps.add(bestMap);
		}

		if (debug) {
			System.out.println(new StringBuilder("\t->Finished filtering GOs").append(" (")
					.append(dateFormat.format(System.currentTimeMillis())).append(")").toString());
		}

		return bestGoMaps;
	}

	/**
	 * Pick the map with the best evidence code, following the order of ARRAY_EV
	 * 
	 * @param equalMaps
	 *            - maps sharing the same term
	 * @return best map, or null if no known evidence code is found
	 */
	private Map<String, String> getBestMap(List<Map<String, String>> equalMaps) {
		// Sort by evidence
		Collections.sort(equalMaps, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get("ev").compareTo(o2.get("ev"));
			}
		});

		// Tries codes in ARRAY_EV priority order and returns the first one present. Example: a
		// group with IEA and ISS is sorted to [IEA, ISS]; EXP through IEP miss, ISS is found at
		// index 1 and that map is returned.
		for (final String ev : ARRAY_EV) {
			int res = Collections.binarySearch(equalMaps, ev, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return ((Map<String, String>) o1).get("ev").compareTo((String) o2);
				}
			});

			if (res >= 0) {
				return equalMaps.get(res);
			}
		}

		// Reached for an empty group or when no evidence code in it is listed in ARRAY_EV.
		return null;
	}

	/**
	 * Search for Enzyme code in database
	 * 
	 * @param goHashMap
	 *            - list of Gene ontology maps
	 * @return List with found Enzyme codes
	 * @throws SQLException
	 */
	private List<String> getEcByGo(List<Map<String, String>> goHashMap) throws SQLException {
		if (debug) {
			System.out.println("Search EC by GO");
		}

		List<String> listEc = new ArrayList<String>();

		// Runs one ec2go query per GO id; maps with a null or empty id are skipped. Codes are not
		// de-duplicated, so one EC linked to two GO ids appears twice.
		for (Map<String, String> goMap : goHashMap) {
			String goId = goMap.get("id");

			if (goId != null && goId.length() > 0) {
				stmEcByGo.setString(1, goId);
				ResultSet rs = stmEcByGo.executeQuery();

				while (rs.next()) {
					String ec = rs.getString(1);

					// Only ecid values in the full "EC:n.n.n.n" form are kept; other ecid forms
					// are discarded.
					if (ec.matches(PATTERN_EC)) {
						listEc.add(ec);
					}
				}
			}
		}

		return listEc;
	}

	/**
	 * Search for Interpro code by GI code in database
	 * 
	 * @param gi
	 *            - GI code
	 * @return List with Interpro code, that were found
	 * @throws SQLException
	 */
	private List<String> getInterproByGi(String gi) throws SQLException {
		if (debug) {
			System.out.println("Search Interpro by GI");
		}

		List<String> listInterpro = new ArrayList<String>();

		// Empty input returns an empty list, while a missing UniProt match below returns null;
		// searchGo writes the placeholder in both cases.
		if (gi == null || gi.length() <= 0) {
			return listInterpro;
		}

		// gi2uniprot is queried with a leading "g", so a bare number such as "123" is searched as
		// "g123".
		if (!gi.startsWith("g")) {
			gi = new StringBuilder("g").append(gi).toString();
		}

		// Get Uniprot by Gi
		stmUniprotByGi.setString(1, gi);
		ResultSet rs = stmUniprotByGi.executeQuery();

		if (rs == null) {
			return null;
		}

		// Only the first UniProt ID found is used for the InterPro lookup; any further rows are
		// ignored.
		if (!rs.next()) {
			return null;
		}

		String uniprot = rs.getString(1);

		if (uniprot == null) {
			return null;
		}

		// Get Interpro by Uniprot
		stmInterproByUniprot.setString(1, uniprot);
		rs = stmInterproByUniprot.executeQuery();

		while (rs.next()) {
			String interpro = rs.getString(1);
			listInterpro.add(interpro);
		}

		return listInterpro;
	}

	/**
	 * Search for Interpro code by Accession code in database
	 * 
	 * @param accession
	 *            - Accession code
	 * @return List with Interpro code, that were found
	 * @throws SQLException
	 */
	private List<String> getInterproByAccession(String accession) throws SQLException {
		if (debug) {
			System.out.println("Search interpro by accession");
		}

		List<String> listInterpro = new ArrayList<String>();

		if (accession == null || accession.length() <= 0) {
			return listInterpro;
		}

		// An accession without a ".digits" version suffix gets ".%", so the LIKE matches any
		// version: "NP_1" becomes "NP_1.%" and matches "NP_1.2", while "NP_1.2" is left as is.
		if (!accession.matches("^.+\\.\\d+$")) {
			accession = new StringBuilder(accession).append(".%").toString();
		}

		// Get GI by Accession
		stmGiByAccession.setString(1, accession);
		stmGiByAccession.setString(2, accession);
		stmGiByAccession.setString(3, accession);
		ResultSet rs = stmGiByAccession.executeQuery();

		if (rs == null) {
			return null;
		}

		if (!rs.next()) {
			return null;
		}

		String giProtein = rs.getString(1);
		String giNucleotide = rs.getString(2);
		String giRna = rs.getString(3);

		// Prefers the protein GI, then the genomic one, then the RNA one, taking the first that is
		// non-null and non-empty from the first matching row.
		String gi = null;
		if (giProtein != null && giProtein.length() > 0) {
			gi = giProtein;
		} else if (giNucleotide != null && giNucleotide.length() > 0) {
			gi = giNucleotide;
		} else if (giRna != null && giRna.length() > 0) {
			gi = giRna;
		}

		if (gi == null) {
			return null;
		}

		// Adds the same "g" prefix as getInterproByGi before the gi2uniprot query.
		if (!gi.startsWith("g")) {
			gi = new StringBuilder("g").append(gi).toString();
		}

		// Get Uniprot by Gi
		stmUniprotByGi.setString(1, gi);
		rs = stmUniprotByGi.executeQuery();

		if (rs == null) {
			return null;
		}

		if (!rs.next()) {
			return null;
		}

		String uniprot = rs.getString(1);

		if (uniprot == null) {
			return null;
		}

		// Get Interpro by Uniprot
		stmInterproByUniprot.setString(1, uniprot);
		rs = stmInterproByUniprot.executeQuery();

		while (rs.next()) {
			String interpro = rs.getString(1);
			listInterpro.add(interpro);
		}

		return listInterpro;
	}

	/**
	 * Search for Gi-code
	 * 
	 * @param accession
	 * @return GI code, or null if not found
	 * @throws SQLException
	 */
	private String getGiByAccession(String accession) throws SQLException {
		if (debug) {
			System.out.println(new StringBuilder("Search Gi by Accession: ").append(accession)
					.toString());
		}

		String gi = null;

		if (accession == null || accession.length() == 0) {
			return null;
		} else {
			// Same version wildcard rule as in getInterproByAccession, so an unversioned accession
			// matches every stored version.
			if (!accession.matches("^.+\\.\\d+$")) {
				accession = new StringBuilder(accession).append(".%").toString();
			}

			stmGiByAccession.setString(1, accession);
			stmGiByAccession.setString(2, accession);
			stmGiByAccession.setString(3, accession);
			ResultSet rs = stmGiByAccession.executeQuery();

			if (rs == null) {
				return null;
			}

			if (!rs.next()) {
				return null;
			}

			String giProtein = rs.getString(1);
			String giNucleotide = rs.getString(2);
			String giRna = rs.getString(3);

			// Uses the same protein, genomic, RNA order of preference; if all three are empty,
			// null is returned and the later GO query gets a null parameter.
			if (giProtein != null && giProtein.length() > 0) {
				gi = giProtein;
			} else if (giNucleotide != null && giNucleotide.length() > 0) {
				gi = giNucleotide;
			} else if (giRna != null && giRna.length() > 0) {
				gi = giRna;
			}
		}

		return gi;
	}

	/**
	 * Get GO by uniprot id
	 * 
	 * @param statement
	 * @param key
	 *            - uniprot id
	 * @return list of GO maps, or null if key is null
	 * @throws SQLException
	 */
	private List<Map<String, String>> getGoByUniprot(PreparedStatement statement, String key)
			throws SQLException {
		// A null key skips the query and returns null rather than an empty list.
		if (key == null) {
			return null;
		}

		List<Map<String, String>> listGoMaps = new ArrayList<Map<String, String>>();

		statement.setString(1, key);

		ResultSet rs = statement.executeQuery();

		// This query returns category in column 3 and term in column 4, the reverse of the other
		// GO queries, so the values are read into the map accordingly.
		while (rs.next()) {
			final String goId = rs.getString(1);
			final String goEv = rs.getString(2);
			final String goCategory = rs.getString(3);
			final String goTerm = rs.getString(4);

			listGoMaps.add(new HashMap<String, String>() {
				{
					put("id", goId);
					put("ev", goEv);
					put("term", goTerm);
					put("category", goCategory);
				}
			});
		}

		// Sort by terms
		Collections.sort(listGoMaps, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get("term").compareTo(o2.get("term"));
			}
		});

		List<Map<String, String>> bestGoMaps = new ArrayList<Map<String, String>>();
		List<Map<String, String>> currentGoMaps = new ArrayList<Map<String, String>>();

		String currentTerm = null;

		// Same per-term grouping as the other GO lookups, giving one best-evidence map per term.
		for (int i = 0; i < listGoMaps.size(); i++) {
			String term = listGoMaps.get(i).get("term");

			if (currentTerm == null) {
				currentGoMaps.add(listGoMaps.get(i));
			} else if (currentTerm.equals(term)) {
				currentGoMaps.add(listGoMaps.get(i));
			} else {
				Map<String, String> bestMap = getBestMap(currentGoMaps);

				if (bestMap != null) {
					bestGoMaps.add(getBestMap(currentGoMaps));
				}

				currentGoMaps = new ArrayList<Map<String, String>>();
				currentGoMaps.add(listGoMaps.get(i));
			}

			currentTerm = term;
		}

		Map<String, String> bestMap = getBestMap(currentGoMaps);

		if (bestMap != null) {
			bestGoMaps.add(bestMap);
		}

		return bestGoMaps;
	}

	/**
	 * Get UniProt by gi
	 * 
	 * @param gi
	 * @return uniprot id, or null if not found
	 * @throws SQLException
	 */
	private String getUniprotByGi(String gi) throws SQLException {
		String uniprot = null;

		if (gi == null || gi.length() == 0) {
			return null;
		} else {
			// Adds the "g" prefix used by the gi2uniprot table; only the first matching row's
			// UniProt ID is returned.
			if (!gi.startsWith("g")) {
				gi = new StringBuilder("g").append(gi).toString();
			}

			stmUniprotByGi.setString(1, gi);
			ResultSet rs = stmUniprotByGi.executeQuery();

			if (rs == null) {
				return null;
			}

			if (!rs.next()) {
				return null;
			}

			uniprot = rs.getString(1);
		}

		return uniprot;
	}

	/**
	 * Get GeneId by gi
	 * 
	 * @param gi
	 * @return GeneId, or null if not found
	 * @throws SQLException
	 */
	private String getGeneIdByGi(String gi) throws SQLException {
		String geneId = null;

		if (gi == null || gi.length() == 0) {
			return null;
		} else {
			// The GI is passed without the "g" prefix, because gene2accession is queried here
			// rather than gi2uniprot; the query is DISTINCT and only the first GeneID is used.
			stmGeneIdByGi.setString(1, gi);
			stmGeneIdByGi.setString(2, gi);
			stmGeneIdByGi.setString(3, gi);
			ResultSet rs = stmGeneIdByGi.executeQuery();

			if (rs == null) {
				return null;
			}

			if (!rs.next()) {
				return null;
			}

			geneId = rs.getString(1);
		}

		return geneId;
	}

	/**
	 * Save content to a document.
	 * 
	 * @param file
	 *            - file to save to
	 * @param headers
	 *            - headers
	 * @param model
	 *            - model with data
	 * @throws IOException
	 */
	private void saveDocument(File file, String[] headers, List<List<String>> model)
			throws IOException {
		// FileWriter without append truncates the input file, so the original content survives
		// only in the model parsed earlier.
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));

		// Every header and field is wrapped in '"' and followed by ';', including the last one, so
		// each line ends with ';'.
		for (String h : headers) {
			writer.append(
					new StringBuilder().append(DEFAULT_DELIMITER).append(h)
							.append(DEFAULT_DELIMITER).append(DEFAULT_SEPARATOR).toString());
		}

		// These extra headers must stay in the same order and under the same conditions as the
		// fields appended to each row in searchGo.
		writer.append("\"GO#\";");
		writer.append("\"GO\";");
		writer.append("\"Evidence codes\";");

		if (addEnzymeCodes) {
			writer.append("\"Enzyme codes\";");
		}

		if (addInterPro) {
			writer.append("\"InterProScan\";");
		}

		writer.newLine();

		// Rows already carry their appended columns, because searchGo added them to the lists held
		// in the model.
		for (List<String> row : model) {
			for (String field : row) {
				writer.append(
						new StringBuilder().append(DEFAULT_DELIMITER).append(field)
								.append(DEFAULT_DELIMITER).append(DEFAULT_SEPARATOR).toString());
			}

			writer.newLine();
		}

		writer.close();
	}

	/**
	 * Close all established connections
	 */
	public void shutdown() throws SQLException {
		// Valid only after initConnection has run, otherwise the statement fields are still null;
		// run does not call this itself, so the caller must call it once all files are done.
		stmGoByGi.close();
		stmGoByAccession.close();
		stmEcByGo.close();
		stmInterproByGi.close();
		stmUniprotByGi.close();
		stmGiByAccession.close();
		stmInterproByUniprot.close();
		stmGeneIdByGi.close();
		stmGeneIdByAccession.close();
		connection.close();
	}

	/**
	 * When enabled, lookups print timing traces to standard output and searchGo prints the stack
	 * trace of a cancellation.
	 */
	public void setDebug(boolean value) {
		this.debug = value;
	}
}
