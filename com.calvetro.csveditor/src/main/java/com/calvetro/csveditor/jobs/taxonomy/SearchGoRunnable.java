/*
 * Annotates each row of a CSVEditor table with Gene Ontology terms fetched from a MySQL database,
 * keyed by the value in one chosen column, read either as a GI or as an accession. run opens the
 * connection and prepares the statements through initConnection, then searchGo walks the model
 * rows and calls the lookup methods. getBestMap reduces the GO hits to one entry per term, and
 * searchGo appends count, term and evidence cells, plus optional enzyme code and InterPro cells,
 * to both the model row and the visible table. The prepared statements and the current row live in
 * fields shared by these methods, so initConnection must run before searchGo, and shutdown closes
 * them afterwards. Progress and cancellation go through the Eclipse progress monitor.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.PreferenceManager;
import com.mysql.jdbc.Driver;
import com.mysql.jdbc.PreparedStatement;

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

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SearchGoRunnable implements IRunnableWithProgress {

	/**
	 * Query timeout in seconds, passed to setQueryTimeout on every prepared statement in
	 * initConnection.
	 */
	private final int TIMEOUT = 10;
	/**
	 * Placeholder shown and stored for cells without a value.
	 */
	private final String NULLSTRING = "--UD--";

	public static final int FILE_NOT_FOUND = -1;

	// DB Column Types
	public static final String[] COLTYPE = { "GI", "UniProt Accession",
			"SwissProt Accession" };

	/**
	 * Editor whose model rows are extended and whose table items are updated; it also supplies the
	 * debug flag and the column indices looked up by header name.
	 */
	private CSVEditor csvEditor;
	private final String DB_SERVER = "jdbc:mysql://"
			+ PreferenceManager.getInstance().get("ssh_host", "") + "/"
			+ PreferenceManager.getInstance().get("DB_PIPELINE", "");
	private final String DB_USER = PreferenceManager.getInstance().get(
			"DB_USER", "");
	private final String DB_PASS = PreferenceManager.getInstance().get(
			"DB_PASS", "");

	/**
	 * Single connection opened by initConnection; every statement below is prepared on it and is
	 * null until then.
	 */
	private Connection connection;

	/**
	 * Each statement is bound and executed again for every table row, so the parameters set for
	 * one row are overwritten by the next.
	 */
	private PreparedStatement stmGoByGi;
	private PreparedStatement stmGoByAccession;
	private PreparedStatement stmEcByGo;
	private PreparedStatement stmInterproByGi;
	private PreparedStatement stmUniprotByGi;
	private PreparedStatement stmInterproByUniprot;
	private PreparedStatement stmGiByAccession;
	private PreparedStatement stmGeneIdByGi;
	private PreparedStatement stmGeneIdByAccession;
	private PreparedStatement stmGoByGeneId;
	private PreparedStatement stmGoByUniprot;

	/**
	 * The row currently being processed; the Runnable passed to syncExec reads this field, and it
	 * still refers to the same row there because syncExec waits for that Runnable before the loop
	 * moves on.
	 */
	private ArrayList<String> row;

	/**
	 * Index of the first appended column; searchGo writes count, terms and evidence to
	 * startColumn, startColumn + 1 and startColumn + 2.
	 */
	private int startColumn;

	private boolean addEnzymeCodes = false;

	private boolean addInterPro = false;

	private final String PATTERN_EC = "EC:\\s*\\d+\\.\\d+\\.\\d+\\.\\d+";

	/**
	 * Filled per row by getEcByGo when enzyme codes are requested, and read inside the table
	 * update Runnable.
	 */
	private ArrayList<String> ecList = null;

	private ArrayList<String> interproList = null;

	/**
	 * Formats the progress numbers without grouping, so row 1234 of 5000 shows as "1234/5000".
	 */
	private DecimalFormat df = new DecimalFormat("###.###");

	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss");

	private int column;
	/**
	 * 0 means the key column holds GIs and 1 accessions; any other value leaves the GO list null
	 * in searchGo, so every row gets placeholders.
	 */
	private int columnType;

	private boolean debug = false;

	// ***************************************************************************
	// SQL Queries
	// ***************************************************************************
	private final String queryGoByGi = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category "
			+ "FROM gene2go AS go "
			+ "JOIN gene2accession AS ga ON ga.GeneID=go.GeneID "
			+ "WHERE ga.RNA_nucleotide_gi LIKE ? OR ga.genomic_nucleotide_gi LIKE ? OR ga.protein_gi LIKE ?";

	/**
	 * Same join as the GI query but matching the three accession columns; the same value goes into
	 * all three placeholders.
	 */
	private final String queryGoByAccession = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category "
			+ "FROM gene2go AS go "
			+ "JOIN gene2accession AS ga ON ga.GeneID=go.GeneID "
			+ "WHERE ga.RNA_nucleotide_accession LIKE ? OR ga.genomic_nucleotide_accession LIKE ? OR ga.protein_accession LIKE ?";

	/**
	 * DISTINCT collapses repeated GeneID rows for one GI; getGeneIdByGi uses only the first row
	 * returned.
	 */
	private final String queryGeneIdByGi = "SELECT DISTINCT (ga.GeneID) "
			+ "FROM gene2accession AS ga "
			+ "WHERE ga.RNA_nucleotide_gi LIKE ? OR ga.genomic_nucleotide_gi LIKE ? OR ga.protein_gi LIKE ?";

	private final String queryGeneIdByAccession = "SELECT ga.GeneID "
			+ "FROM gene2accession AS ga "
			+ "WHERE ga.RNA_nucleotide_accession LIKE ? OR ga.genomic_nucleotide_accession LIKE ? OR ga.protein_accession LIKE ?";

	/**
	 * Exact GeneID match; columns come back as id, evidence, term, category, the order
	 * getGoByGeneId reads them in.
	 */
	private final String queryGoByGeneId = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category "
			+ "FROM gene2go AS go "
			+ "WHERE go.GeneID=?";

	/**
	 * LIKE with a GO ID and no wildcard acts as an equality match; column 1 is the EC id checked
	 * against PATTERN_EC.
	 */
	private final String queryEcByGo = "SELECT ec2go.ecid, ec2go.ec_desc, ec2go.go "
			+ "FROM ec2go " + "WHERE ec2go.go LIKE ?";

	private final String queryInterproByGi = "SELECT p.interpro "
			+ "FROM protein2ipr AS p " + "JOIN gi2uniprot AS g "
			+ "ON g.uniprot LIKE p.uniprot " + "WHERE g.gi LIKE ?";

	/**
	 * getUniprotByGi and both InterPro lookups use only the first UniProt row this returns.
	 */
	private final String queryUniprotByGi = "SELECT g.uniprot "
			+ "FROM gi2uniprot AS g " + "WHERE g.gi LIKE ?";

	private final String queryInterproByUniprot = "SELECT p.interpro "
			+ "FROM protein2ipr AS p " + "WHERE p.uniprot LIKE ?";

	/**
	 * Column order is protein, genomic, RNA, which is the preference order the accession lookups
	 * use when picking a GI.
	 */
	private final String queryGiByAccession = "SELECT protein_gi, genomic_nucleotide_gi, RNA_nucleotide_gi "
			+ "FROM gene2accession "
			+ "WHERE protein_accession LIKE ? OR genomic_nucleotide_accession LIKE ? OR RNA_nucleotide_accession LIKE ?";

	/**
	 * Unlike the other GO queries, this returns category third and term fourth, and the term is
	 * the ec2go description with "GO:" removed; getGoByUniprot reads the columns in this order.
	 */
	private final String queryGoByUniprot = "SELECT go.GO_ID AS id, go.Evidence AS evidence, go.Aspect AS category, "
			+ "REPLACE(ec.ec_desc, 'GO:', '') AS term "
			+ "FROM goa_uniprot AS go "
			+ "JOIN ec2go AS ec "
			+ "ON ec.go LIKE go.GO_ID "
			+ "WHERE go.UniprotKB LIKE ?";

	// ***************************************************************************
	// Evidence weights
	// ***************************************************************************
	private final HashMap<String, Float> MAP_WEIGHTS = new HashMap<String, Float>() {
		{
			// Weights run from 0 for NR to 1 for the experimental codes; the keys are the same 18
			// codes listed in ARRAY_EV.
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

	/**
	 * Rank order for getBestMap: when several hits share a GO term, the one whose code comes
	 * earlier in this array wins.
	 */
	private final String[] ARRAY_EV = { "EXP", "IDA", "IPI", "IMP", "IGI",
			"IEP", "ISS", "ISO", "ISA", "ISM", "IGC", "RCA", "TAS", "NAS",
			"IC", "ND", "IEA", "NR" };

	// GO Evidence code order from best to worst
	// EXP Inferred from Experiment
	// + - IDA Inferred from Direct Assay
	// + - IPI Inferred from Physical Interaction
	// + - IMP Inferred from Mutant Phenotype
	// + - IGI Inferred from Genetic Interaction
	// + - IEP Inferred from Expression Pattern
	// + - ISS Inferred from Sequence or Structural Similarity
	// + - ISO Inferred from Sequence Orthology
	// + - ISA Inferred from Sequence Alignment
	// + - ISM Inferred from Sequence Model
	// + - IGC Inferred from Genomic Context
	// + - RCA inferred from Reviewed Computational Analysis
	// + - TAS Traceable Author Statement
	// + - NAS Non-traceable Author Statement
	// + - IC Inferred by Curator
	// + - ND No biological Data available
	// + - IEA Inferred from Electronic Annotation
	// + - NR Not Recorded

	// ***************************************************************************
	// Constructor
	// ***************************************************************************

	public SearchGoRunnable(CSVEditor csvEditor, int column, int columnType, int startColumn,
			boolean addEnzymeCodes, boolean addInterPro) {
		this.csvEditor = csvEditor;
		this.column = column;
		this.columnType = columnType;
		this.startColumn = startColumn;
		this.addEnzymeCodes = addEnzymeCodes;
		this.addInterPro = addInterPro;
		// Debug tracing follows the editor's setting at construction; setDebug can change it
		// later.
		debug = csvEditor.getDebug();
	}

	// ***************************************************************************
	// Function to init the database connection
	// ***************************************************************************
	private void initConnection() throws SQLException {
		// Registers the MySQL driver before asking DriverManager for a connection with the
		// preference-based URL and credentials; a failure here throws SQLException and leaves the
		// statement fields null.
		DriverManager.registerDriver(new Driver());
		connection = DriverManager.getConnection(DB_SERVER,
				DB_USER, DB_PASS);

		stmGoByGi = (PreparedStatement) connection
				.prepareStatement(queryGoByGi);

		stmGoByAccession = (PreparedStatement) connection
				.prepareStatement(queryGoByAccession);

		stmEcByGo = (PreparedStatement) connection.prepareStatement(queryEcByGo);

		stmInterproByGi = (PreparedStatement) connection.prepareStatement(queryInterproByGi);

		stmUniprotByGi = (PreparedStatement) connection.prepareStatement(queryUniprotByGi);

		stmInterproByUniprot = (PreparedStatement) connection.prepareStatement(queryInterproByUniprot);

		stmGiByAccession = (PreparedStatement) connection.prepareStatement(queryGiByAccession);

		stmGeneIdByGi = (PreparedStatement) connection.prepareStatement(queryGeneIdByGi);

		stmGeneIdByAccession = (PreparedStatement) connection.prepareStatement(queryGeneIdByAccession);

		stmGoByGeneId = (PreparedStatement) connection.prepareStatement(queryGoByGeneId);

		stmGoByUniprot = (PreparedStatement) connection.prepareStatement(queryGoByUniprot);

		// Every statement gets the same 10-second limit, so a slow lookup fails with an
		// SQLException that ends the whole search instead of blocking.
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

	// ***************************************************************************
	// Function to run the main part of the program
	// This is needed because of the extended IRunnableWithProgress interface
	// ***************************************************************************
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		// initConnection has to succeed first because searchGo uses the prepared statements
		// directly; run does not call shutdown, so the connection stays open after it returns.
		try {
			initConnection();
			searchGo(monitor);
		} catch (SQLException e) {
			// Connection failures are rethrown wrapped, as IRunnableWithProgress.run declares.
			// Database failures inside searchGo are rethrown there and wrapped here as well.
			throw new InvocationTargetException(e);
		}
	}

	// ***************************************************************************
	// Function to execute all the search calls to the server
	// ***************************************************************************
	public int searchGo(IProgressMonitor monitor) throws InterruptedException,
			SQLException {
		// The three core result columns are consecutive from startColumn; for startColumn 5 they
		// are 5 (count), 6 (terms) and 7 (evidence). The enzyme and InterPro columns are found by
		// header name instead.
		int goCountColumn = startColumn;
		int goTermColumn = goCountColumn + 1;
		int goEvColumn = goTermColumn + 1;
		int goColumnIndex = csvEditor.getColumnIndexForName("GO");
		int ecColumnIndex = csvEditor.getColumnIndexForName("Enzyme codes");
		int interproColumnIndex = csvEditor
				.getColumnIndexForName("InterProScan");
		// The model is used as a list of rows of strings; each processed row is extended in place
		// by appending cells at its end.
		ArrayList<ArrayList<String>> model = (ArrayList) csvEditor.getModel();
		int modelLength = model.size();

		try {
			// The task size equals the row count and worked(1) is reported once per row, so the
			// monitor reaches completion after the last row.
			monitor.beginTask("Gene Ontology search", modelLength);
			int counter = 0;

			for (int i = 0; i < modelLength; i++) {
				final int rowIndex = i;
				row = model.get(i);
				// The key is read from the chosen column as-is, without trimming.
				final String key = row.get(column);
				// For the first of 250 rows this shows "Parsing row (1/250)".
				monitor.subTask("Parsing row ("
						+ df.format(counter + 1) + "/"
						+ df.format(modelLength) + ")");
				ArrayList<HashMap<String, String>> goMapList = null;
				// GI path: GI to GeneID, then GO terms by GeneID; only when that yields nothing is
				// the GI mapped to a UniProt id and GO terms looked up through the UniProt
				// annotation query.
				if (columnType == 0) {
					String geneId = getGeneIdByGi(key);
					goMapList = getGoByGeneId(geneId);
					if (goMapList == null || goMapList.size() == 0) {
						String uniprot = getUniprotByGi(key);
						goMapList = getGoByUniprot(stmGoByUniprot, uniprot);
					}
				} else if (columnType == 1) {
					if (debug) {
						System.out.println("Search GO by Accession");
					}
					// Accession path: the accession is first resolved to a GI, and GO terms are
					// then found with the GI query, which matches that GI against all three GI
					// columns.
					String gi = getGiByAccession(key);
					goMapList = getGoByKey(stmGoByGi, gi);
				}

				// Enzyme codes and InterPro ids are fetched only when a GO list exists, even an
				// empty one.
				if (addEnzymeCodes && goMapList != null) {
					ecList = getEcByGo(goMapList);
				}

				if (addInterPro && goMapList != null) {
					// The InterPro lookup uses the original key, not the resolved GI or GeneID,
					// choosing the GI or accession variant by the same columnType.
					if (columnType == 0) {
						interproList = getInterproByGi(key);
					} else {
						interproList = getInterproByAccession(key);
					}
				}

				// No GO hits: the model row gets "0" and a placeholder for each further column in
				// use, the same number of cells the other branch appends, and the table is updated
				// on the UI thread.
				if (goMapList == null || goMapList.size() == 0) {
					row.add("0");
					row.add(NULLSTRING);
					row.add(NULLSTRING);
					if (addEnzymeCodes) {
						row.add(NULLSTRING);
					}
					if (addInterPro) {
						row.add(NULLSTRING);
					}

					// Table items may only be touched from the display thread; syncExec runs the
					// update there and waits, so this worker does not go on to the next row before
					// the table shows this one.
					csvEditor.getSite().getShell().getDisplay()
							.syncExec(new Runnable() {
								@Override
								public void run() {
									csvEditor.getTable().getItem(rowIndex)
											.setText(goCountColumn, "0");
									csvEditor.getTable().getItem(rowIndex)
											.setText(goTermColumn, NULLSTRING);
									csvEditor.getTable().getItem(rowIndex)
											.setText(goEvColumn, NULLSTRING);
									if (addEnzymeCodes) {
										csvEditor.getTable().getItem(rowIndex)
												.setText(ecColumnIndex,
														NULLSTRING);
									}
									if (addInterPro) {
										csvEditor.getTable().getItem(rowIndex)
												.setText(interproColumnIndex,
														NULLSTRING);
									}
								}
							});
				} else {
					// Count, terms and evidence are appended here; the enzyme and InterPro cells
					// are appended later inside the Runnable, so the cells still follow in the
					// order count, terms, evidence, enzyme codes, InterPro.
					row.add(String.valueOf(goMapList.size()));
					row.add(createGoString(goMapList));
					row.add(createEvidenceString(goMapList));

					// Final copies are needed because the anonymous Runnable can only capture
					// effectively final locals.
					final String mapSizeString = String.valueOf(goMapList
							.size());
					final String goTermString = createGoString(goMapList);
					final String goEvString = createEvidenceString(goMapList);

					csvEditor.getSite().getShell().getDisplay()
							.syncExec(new Runnable() {
								@Override
								public void run() {
									// Each cell falls back to "0" or the placeholder when its
									// string is empty, so no table cell is left blank.
									if (mapSizeString == null
											|| mapSizeString.length() == 0) {
										csvEditor.getTable()
												.getItem(rowIndex)
												.setText(goCountColumn, "0");
									} else {
										csvEditor.getTable()
												.getItem(rowIndex)
												.setText(goCountColumn,
														mapSizeString);
									}
									if (goTermString == null
											|| goTermString.length() == 0) {
										csvEditor.getTable()
												.getItem(rowIndex)
												.setText(goTermColumn,
														NULLSTRING);
									} else {
										csvEditor.getTable()
												.getItem(rowIndex)
												.setText(goTermColumn,
														goTermString);
									}
									if (goEvString == null
											|| goEvString.length() == 0) {
										csvEditor.getTable()
												.getItem(rowIndex)
												.setText(goEvColumn, NULLSTRING);
									} else {
										csvEditor.getTable()
												.getItem(rowIndex)
												.setText(goEvColumn, goEvString);
									}

									if (addEnzymeCodes) {
										if (ecList == null) {
											csvEditor.getTable()
													.getItem(rowIndex)
													.setText(ecColumnIndex,
															NULLSTRING);
											// This append runs on the UI thread, but because
											// syncExec blocks the worker, the row field is not
											// reassigned meanwhile.
											row.add(NULLSTRING);
										} else {
											String ecString = createEnzymeString(ecList);
											if (ecString == null
													|| ecString.length() == 0) {
												row.add(NULLSTRING);
												csvEditor
														.getTable()
														.getItem(rowIndex)
														.setText(ecColumnIndex,
																NULLSTRING);
											} else {
												row.add(ecString);
												csvEditor
														.getTable()
														.getItem(rowIndex)
														.setText(ecColumnIndex,
																ecString);
											}
										}
									}

									if (addInterPro) {
										// The InterPro lookups return null when a GI or UniProt
										// step finds no row and an empty list when the key is
										// empty; both cases store the placeholder in model and
										// table.
										if (interproList == null) {
											row.add(NULLSTRING);
											csvEditor
													.getTable()
													.getItem(rowIndex)
													.setText(
															interproColumnIndex,
															NULLSTRING);
										} else {
											String interproString = createInterproString(interproList);
											if (interproString == null
													|| interproString.length() == 0) {
												row.add(NULLSTRING);
												csvEditor
														.getTable()
														.getItem(rowIndex)
														.setText(
																interproColumnIndex,
																NULLSTRING);
											} else {
												row.add(interproString);
												csvEditor
														.getTable()
														.getItem(rowIndex)
														.setText(
																interproColumnIndex,
																interproString);
											}
										}
									}
								}
							});
				}
				// Cancellation is checked only after a row has been fully written, so a cancel
				// leaves every finished row complete and the remaining rows untouched.
				counter++;
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
			// Returns the number of rows processed. Cancellation and database errors are rethrown;
			// any other exception ends in the last catch below, and the method then returns 0.
			return counter;

		} catch (InterruptedException ex) {
			throw ex;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other exception is printed and ends the loop; the method then returns 0 even if
			// rows were already written.
			ex.printStackTrace();
		} finally {
			// done() runs on every exit path, including cancellation and rethrown database errors.
			monitor.done();
		}
		return 0;
	}

	// ***************************************************************************
	// Function to create the GO term string
	// ***************************************************************************
	private String createGoString(ArrayList<HashMap<String, String>> listMaps) {
		// Each entry becomes "[" + first letter of the category + "]" + id + ":" + term + ";"; for
		// category "Process", id "GO:1" and term "t" that is "[P]GO:1:t;", and entries are
		// concatenated in list order.
		StringBuilder builder = new StringBuilder();
		for (HashMap<String, String> map : listMaps) {
			builder.append("[" + map.get("category").substring(0, 1) + "]");
			builder.append(map.get("id"));
			builder.append(":");
			builder.append(map.get("term"));
			builder.append(";");
		}
		return builder.toString();
	}

	// ***************************************************************************
	// Function to create the evidence string
	// ***************************************************************************
	private String createEvidenceString(
			ArrayList<HashMap<String, String>> listMaps) {
		// Evidence codes are joined in the same order as createGoString's entries, each followed
		// by ";", e.g. "IDA;IEA;", so the nth code belongs to the nth term.
		StringBuilder builder = new StringBuilder();
		for (HashMap<String, String> map : listMaps) {
			builder.append(map.get("ev"));
			builder.append(";");
		}
		return builder.toString();
	}

	// ***************************************************************************
	// Function to create the Enzyme code string
	// ***************************************************************************
	private String createEnzymeString(ArrayList<String> listEC) {
		StringBuilder builder = new StringBuilder();
		for (String ec : listEC) {
			builder.append(ec);
			builder.append(";");
		}
		return builder.toString();
	}

	// ***************************************************************************
	// Function to create the interpro string
	// ***************************************************************************
	private String createInterproString(ArrayList<String> listInterpro) {
		// Same joining as for enzyme codes; an empty list gives "", which searchGo turns into the
		// placeholder.
		StringBuilder builder = new StringBuilder();
		for (String interpro : listInterpro) {
			builder.append(interpro);
			builder.append(";");
		}
		return builder.toString();
	}

	// ***************************************************************************
	// Function to search for the GO terms, provides also the filtering
	// algorithm
	// ***************************************************************************
	private ArrayList<HashMap<String, String>> getGoByGeneId(String key)
			throws SQLException {
		// Runs the GeneID query, turns each row into an id/ev/term/category map, then keeps one
		// map per distinct term: the one with the best-ranked evidence code.
		if (debug) {
			System.out.println("Search GO by key: " + key + " ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		ArrayList<HashMap<String, String>> listGoMaps = new ArrayList<HashMap<String, String>>();
		stmGoByGeneId.setString(1, key);
		if (debug) {
			System.out.println("\t->Start query ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		ResultSet rs = stmGoByGeneId.executeQuery();
		if (debug) {
			System.out.println("\t->Start query ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		while (rs.next()) {
			final String goId = rs.getString(1);
			final String goEv = rs.getString(2);
			final String goTerm = rs.getString(3);
			final String goCategory = rs.getString(4);

			listGoMaps.add(new HashMap<String, String>() {
				// id, evidence, term, category
				{
					put("id", goId);
					put("ev", goEv);
					put("term", goTerm);
					put("category", goCategory);
				}
			});
		}

		if (debug) {
			System.out.println("\t->Start filtering GOs ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		// Sorting by term puts all hits for the same term next to each other, which the grouping
		// loop below depends on.
		Collections.sort(listGoMaps,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> o1,
							HashMap<String, String> o2) {
						return o1.get("term").compareTo(o2.get("term"));
					}

				});

		ArrayList<HashMap<String, String>> bestGoMaps = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> currentGoMaps = new ArrayList<HashMap<String, String>>();
		String currentTerm = null;
		// Groups runs of equal terms: for terms A, A, B the first two form a group, and when B
		// arrives the best of that group is kept and a new group starts with B. The last group is
		// handled after the loop, and an empty result set yields an empty list because getBestMap
		// returns null for an empty group.
		for (int i = 0; i < listGoMaps.size(); i++) {
			String term = listGoMaps.get(i).get("term");
			if (currentTerm == null) {
				currentGoMaps.add(listGoMaps.get(i));
			} else if (currentTerm.equals(term)) {
				currentGoMaps.add(listGoMaps.get(i));
			} else {
				HashMap<String, String> bestMap = getBestMap(currentGoMaps);
				if (bestMap != null) {
					bestGoMaps.add(getBestMap(currentGoMaps));
				}
				currentGoMaps = new ArrayList<HashMap<String, String>>();
				currentGoMaps.add(listGoMaps.get(i));
			}
			currentTerm = term;
		}
		HashMap<String, String> bestMap = getBestMap(currentGoMaps);
		if (bestMap != null) {
			bestGoMaps.add(bestMap);
		}
		if (debug) {
			System.out.println("\t->Finished filtering GOs ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		return bestGoMaps;
	}

	/**
	 * Same steps as getGoByGeneId, but binds the key to all three placeholders of the given
	 * statement, which the GI query has.
	 */
	private ArrayList<HashMap<String, String>> getGoByKey(
			PreparedStatement statement, String key) throws SQLException {
		if (debug) {
			System.out.println("Search GO by key: " + key + " ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		ArrayList<HashMap<String, String>> listGoMaps = new ArrayList<HashMap<String, String>>();
		statement.setString(1, key);
		statement.setString(2, key);
		statement.setString(3, key);
		if (debug) {
			System.out.println("\t->Start query ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		ResultSet rs = statement.executeQuery();
		if (debug) {
			System.out.println("\t->Start query ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		while (rs.next()) {
			final String goId = rs.getString(1);
			final String goEv = rs.getString(2);
			final String goTerm = rs.getString(3);
			final String goCategory = rs.getString(4);

			listGoMaps.add(new HashMap<String, String>() {
				// id, evidence, term, category
				{
					put("id", goId);
					put("ev", goEv);
					put("term", goTerm);
					put("category", goCategory);
				}
			});
		}

		if (debug) {
			System.out.println("\t->Start filtering GOs ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		Collections.sort(listGoMaps,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> o1,
							HashMap<String, String> o2) {
						return o1.get("term").compareTo(o2.get("term"));
					}

				});

		ArrayList<HashMap<String, String>> bestGoMaps = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> currentGoMaps = new ArrayList<HashMap<String, String>>();
		String currentTerm = null;
		for (int i = 0; i < listGoMaps.size(); i++) {
			String term = listGoMaps.get(i).get("term");
			if (currentTerm == null) {
				currentGoMaps.add(listGoMaps.get(i));
			} else if (currentTerm.equals(term)) {
				currentGoMaps.add(listGoMaps.get(i));
			} else {
				HashMap<String, String> bestMap = getBestMap(currentGoMaps);
				if (bestMap != null) {
					bestGoMaps.add(getBestMap(currentGoMaps));
				}
				currentGoMaps = new ArrayList<HashMap<String, String>>();
				currentGoMaps.add(listGoMaps.get(i));
			}
			currentTerm = term;
		}
		HashMap<String, String> bestMap = getBestMap(currentGoMaps);
		if (bestMap != null) {
			bestGoMaps.add(bestMap);
		}
		if (debug) {
			System.out.println("\t->Finished filtering GOs ("
					+ dateFormat.format(System.currentTimeMillis()) + ")");
		}
		return bestGoMaps;
	}

	/**
	 * From hits sharing one GO term, picks the hit whose evidence code ranks highest in ARRAY_EV;
	 * codes not in ARRAY_EV are never picked, and null comes back when the group is empty or holds
	 * no known code.
	 */
	private HashMap<String, String> getBestMap(
			ArrayList<HashMap<String, String>> equalMaps) {

		HashMap<String, String> bestMap = new HashMap<String, String>();

		// binarySearch below needs the group sorted by evidence code with the same string
		// comparison, so the group is sorted in place first.
		Collections.sort(equalMaps, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> o1,
					HashMap<String, String> o2) {
				return o1.get("ev").compareTo(o2.get("ev"));
			}

		});

		// return the first entry whose evidence code appears earliest in ARRAY_EV
		for (String ev : ARRAY_EV) {
			// Example: a group with IEA and ISS sorts to [IEA, ISS]; the scan tries EXP through
			// IEP without a match, finds ISS at index 1 and returns that map before IEA, which
			// comes later in ARRAY_EV, is tried. If two hits share the winning code, either may be
			// returned.
			int res = Collections.binarySearch(equalMaps, ev,
					new Comparator<Object>() {

						@Override
						public int compare(Object o1, Object o2) {
							return ((HashMap<String, String>) o1)
									.get("ev").compareTo((String) o2);
						}

					});
			if (res >= 0) {
				return equalMaps.get(res);
			}
		}

		return null;
	}

	// ***************************************************************************
	// Function to search for the EC numbers
	// ***************************************************************************
	private ArrayList<String> getEcByGo(
			ArrayList<HashMap<String, String>> goHashMap) throws SQLException {
		// Queries ec2go once per GO id in the list, skipping missing or empty ids, and collects
		// each returned EC id that matches PATTERN_EC; the result is never null, only possibly
		// empty.
		if (debug) {
			System.out.println("Search EC by GO");
		}
		ArrayList<String> listEc = new ArrayList<String>();

		for (HashMap<String, String> goMap : goHashMap) {
			String goId = goMap.get("id");
			if (goId == null || goId.length() <= 0) {
				continue;
			}
			stmEcByGo.setString(1, goId);
			ResultSet rs = stmEcByGo.executeQuery();
			while (rs.next()) {
				String ec = rs.getString(1);
				if (ec.matches(PATTERN_EC)) {
					listEc.add(ec);
				}
			}
		}
		return listEc;
	}

	// ***************************************************************************
	// Function to search for the InterPro numbers
	// ***************************************************************************
	private ArrayList<String> getInterproByGi(String gi) throws SQLException {
		// Two-step lookup: GI to UniProt id, then UniProt id to InterPro ids. An empty GI yields
		// an empty list, while no UniProt row or a null UniProt id yields null.
		if (debug) {
			System.out.println("Search Interpro by GI");
		}
		ArrayList<String> listInterpro = new ArrayList<String>();
		String interpro;

		if (gi == null || gi.length() <= 0) {
			return listInterpro;
		}
		// ensure the gi starts with a "g"
		if (!gi.startsWith("g")) {
			// For example "12345" becomes "g12345"; a value already starting with "g" is kept
			// unchanged.
			gi = "g" + gi;
		}

		stmUniprotByGi.setString(1, gi);
		ResultSet rs = stmUniprotByGi.executeQuery();
		if (rs == null)
			return null;

		if (!rs.next()) {
			return null;
		}

		String uniprot = rs.getString(1);
		if (uniprot == null) {
			return null;
		}
		stmInterproByUniprot.setString(1, uniprot);
		rs = stmInterproByUniprot.executeQuery();
		while (rs.next()) {
			interpro = rs.getString(1);
			listInterpro.add(interpro);
		}

		return listInterpro;
	}

	/**
	 * Resolves accession to GI, GI to UniProt id and UniProt id to InterPro ids, using only the
	 * first row at each step; an empty accession gives an empty list and any step without a row
	 * gives null.
	 */
	private ArrayList<String> getInterproByAccession(String accession)
			throws SQLException {
		if (debug) {
			System.out.println("Search interpro by accession");
		}
		ArrayList<String> listInterpro = new ArrayList<String>();
		String interpro;

		if (accession == null || accession.length() <= 0) {
			return listInterpro;
		}
		// match any version if the accession has none
		if (!accession.matches("^.+\\.\\d+$")) {
			// "NM_1" becomes the LIKE pattern "NM_1.%", while "NM_1.2" is kept as given.
			accession += ".%";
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
		String gi = null;

		// Prefers the protein GI, then the genomic GI, then the RNA GI, taking the first non-empty
		// one.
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

		stmUniprotByGi.setString(1, gi);
		rs = stmUniprotByGi.executeQuery();
		if (rs == null)
			return null;

		if (!rs.next()) {
			return null;
		}

		String uniprot = rs.getString(1);
		if (uniprot == null) {
			return null;
		}
		stmInterproByUniprot.setString(1, uniprot);
		rs = stmInterproByUniprot.executeQuery();
		while (rs.next()) {
			interpro = rs.getString(1);
			listInterpro.add(interpro);
		}

		return listInterpro;
	}

	/**
	 * Returns the first non-empty GI (protein, then genomic, then RNA) of the first matching
	 * gene2accession row, or null for an empty accession or no match.
	 */
	private String getGiByAccession(String accession) throws SQLException {
		if (debug) {
			System.out.println("Search Gi by Accession: " + accession);
		}
		String gi = null;

		if (accession == null || accession.length() == 0) {
			return null;
		}

		if (!accession.matches("^.+\\.\\d+$")) {
			accession += ".%";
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

		if (giProtein != null && giProtein.length() > 0) {
			gi = giProtein;
		} else if (giNucleotide != null && giNucleotide.length() > 0) {
			gi = giNucleotide;
		} else if (giRna != null && giRna.length() > 0) {
			gi = giRna;
		}

		return gi;
	}

	/**
	 * Builds the GO list from the UniProt annotation query and reduces it to one map per term the
	 * same way getGoByGeneId does; a null key returns null, which searchGo treats like no hits.
	 */
	private ArrayList<HashMap<String, String>> getGoByUniprot(
			PreparedStatement statement, String key) throws SQLException {
		if (key == null) {
			return null;
		}
		ArrayList<HashMap<String, String>> listGoMaps = new ArrayList<HashMap<String, String>>();
		statement.setString(1, key);
		ResultSet rs = statement.executeQuery();
		while (rs.next()) {
			final String goId = rs.getString(1);
			final String goEv = rs.getString(2);
			// Category is read from column 3 and term from column 4, following the aliases in the
			// UniProt query.
			final String goCategory = rs.getString(3);
			final String goTerm = rs.getString(4);

			listGoMaps.add(new HashMap<String, String>() {
				// id, evidence, term, category
				{
					put("id", goId);
					put("ev", goEv);
					put("term", goTerm);
					put("category", goCategory);
				}
			});
		}

		Collections.sort(listGoMaps,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> o1,
							HashMap<String, String> o2) {
						return o1.get("term").compareTo(o2.get("term"));
					}

				});

		ArrayList<HashMap<String, String>> bestGoMaps = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> currentGoMaps = new ArrayList<HashMap<String, String>>();
		String currentTerm = null;
		for (int i = 0; i < listGoMaps.size(); i++) {
			String term = listGoMaps.get(i).get("term");
			if (currentTerm == null) {
				currentGoMaps.add(listGoMaps.get(i));
			} else if (currentTerm.equals(term)) {
				currentGoMaps.add(listGoMaps.get(i));
			} else {
				HashMap<String, String> bestMap = getBestMap(currentGoMaps);
				if (bestMap != null) {
					bestGoMaps.add(getBestMap(currentGoMaps));
				}
				currentGoMaps = new ArrayList<HashMap<String, String>>();
				currentGoMaps.add(listGoMaps.get(i));
			}
			currentTerm = term;
		}
		HashMap<String, String> bestMap = getBestMap(currentGoMaps);
		if (bestMap != null) {
			bestGoMaps.add(bestMap);
		}
		return bestGoMaps;
	}

	/**
	 * Returns the first UniProt id mapped to the GI after adding the "g" prefix, or null when the
	 * GI is empty or unmapped.
	 */
	private String getUniprotByGi(String gi) throws SQLException {
		String uniprot = null;

		if (gi == null || gi.length() == 0) {
			return null;
		}
		// ensure the gi starts with a "g"
		if (!gi.startsWith("g")) {
			gi = "g" + gi;
		}

		stmUniprotByGi.setString(1, gi);
		ResultSet rs = stmUniprotByGi.executeQuery();
		if (rs == null)
			return null;

		if (!rs.next()) {
			return null;
		}

		uniprot = rs.getString(1);

		return uniprot;
	}

	/**
	 * Binds the GI unchanged, without a "g" prefix, to the three GI columns and returns the first
	 * GeneID, or null when the GI is empty or no row matches.
	 */
	private String getGeneIdByGi(String gi) throws SQLException {
		String geneId = null;

		if (gi == null || gi.length() == 0) {
			return null;
		}

		stmGeneIdByGi.setString(1, gi);
		stmGeneIdByGi.setString(2, gi);
		stmGeneIdByGi.setString(3, gi);
		ResultSet rs = stmGeneIdByGi.executeQuery();
		if (rs == null)
			return null;

		if (!rs.next()) {
			return null;
		}
		geneId = rs.getString(1);
		return geneId;
	}

	// ***************************************************************************
	// Close all connections
	// ***************************************************************************
	public void shutdown() throws SQLException {
		// Closes the statements listed here and then the connection; calling it before
		// initConnection has run throws a NullPointerException, since the fields are still null.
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
	 * Overrides the value taken from the editor in the constructor; it affects only the console
	 * tracing.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
