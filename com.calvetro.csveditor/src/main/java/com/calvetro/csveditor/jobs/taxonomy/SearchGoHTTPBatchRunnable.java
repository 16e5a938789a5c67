/*
 * Adds GO entries, and optionally enzyme codes and InterPro ids, to every row of a batch of CSV
 * files by querying a remote pipeline database, then rewrites each file in place. run walks the
 * files and hands each one to searchGo with its share of the progress. searchGo reads the rows and
 * takes the identifier in the chosen column. It resolves that identifier through chained lookups
 * (GI to gene id or UniProt, or accession to GI) and appends the result columns to the row. The
 * three GO lookups share one sort, group and pick pass that keeps, for each term, the entry whose
 * evidence code comes first in ARRAY_EV. The row, model and list fields are overwritten for every
 * file and row, and saveDocument writes the headers, the added column names and all rows with ';'
 * separators.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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

public class SearchGoHTTPBatchRunnable implements IRunnableWithProgress {

	public static final int FILE_NOT_FOUND = -1;
	/**
	 * Labels indexed by columnType: index 0 selects the GI path in searchGo and index 1 the
	 * accession path.
	 */
	public final static String[] COLTYPE = {"GI", "Accession"};

	//Constants
	private final int TIMEOUT = 10;
	/**
	 * Placeholder written into each added column that has no value, so every output row gets the
	 * same number of added fields.
	 */
	private final String NULLSTRING = "--UD--";

	/**
	 * Credentials and database name are read once from preferences when the instance is built,
	 * defaulting to empty; the host is read again on every query from "ssh_host".
	 */
	private final String DB_USER = PreferenceManager.getInstance().get("DB_USER", "");
	private final String DB_PASS = PreferenceManager.getInstance().get("DB_PASS", "");
	private final String DB_NAME = PreferenceManager.getInstance().get("DB_PIPELINE", "");


	/**
	 * Used by saveDocument: output always uses ';' and double quotes, whatever separator and
	 * delimiter were detected in the input.
	 */
	private final char DEFAULT_SEPARATOR = ';';
	private final char DEFAULT_DELIMITER = '\"';

	private final String PATTERN_EC = "EC:\\s*\\d+\\.\\d+\\.\\d+\\.\\d+";


	/**
	 * Maps each file's absolute path to its line count; run uses the values as progress weights
	 * and looks each file up by getAbsolutePath, so every file in listFiles needs an entry.
	 */
	private Map<String, Integer> mapLines;
	private File[] listFiles;
	/**
	 * Row currently being enriched in searchGo; values are appended to this list in place, so they
	 * end up in model and are written by saveDocument.
	 */
	private List<String> row;

	/**
	 * Reassigned in searchGo whenever goMapList is non-null, which is the only case in which they
	 * are read, so the values read always belong to the current row.
	 */
	private List<String> ecList = null;
	private List<String> interproList = null;
	/**
	 * Rows of the file being processed; the query methods declare a local model of their own,
	 * which hides this field.
	 */
	private List<List<String>> model;

	private DecimalFormat df = new DecimalFormat("###.###");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Index of the identifier column in each row; columnType picks how that value is resolved (0
	 * GI, 1 accession, any other value leaves goMapList null and writes placeholders).
	 */
	private int column;
	private int columnType;
	private int columnCount;
	private boolean debug = false;
	private boolean addEnzymeCodes = false;
	private boolean addInterPro = false;

	private CSVUtils csvUtils;


	/**
	 * Both GO-by-identifier queries bind the same value to three LIKE parameters, so a match in
	 * any of the three identifier columns counts.
	 */
	private final String queryGoByGi = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category FROM gene2go AS go "
				+ "JOIN gene2accession AS ga ON ga.GeneID=go.GeneID WHERE ga.RNA_nucleotide_gi LIKE ? OR "
				+ "ga.genomic_nucleotide_gi LIKE ? OR ga.protein_gi LIKE ?";


	private final String queryGoByAccession = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category FROM gene2go AS go "
			+ "JOIN gene2accession AS ga ON ga.GeneID=go.GeneID WHERE ga.RNA_nucleotide_accession LIKE ? "
			+ "OR ga.genomic_nucleotide_accession LIKE ? OR ga.protein_accession LIKE ?";


	private final String queryGeneIdByGi = "SELECT DISTINCT (ga.GeneID) FROM gene2accession AS ga "
			+ "WHERE ga.RNA_nucleotide_gi LIKE ? OR ga.genomic_nucleotide_gi LIKE ? OR ga.protein_gi LIKE ?";


	private final String queryGeneIdByAccession = "SELECT ga.GeneIDFROM gene2accession AS gaWHERE ga.RNA_nucleotide_accession LIKE ? OR "
			+ "ga.genomic_nucleotide_accession LIKE ? OR ga.protein_accession LIKE ?";


	/**
	 * Bound with type code "i" in getGoByGeneId, unlike the "s" used for the LIKE queries.
	 */
	private final String queryGoByGeneId = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category FROM gene2go AS go "
			+ "WHERE go.GeneID=?";


	private final String queryEcByGo = "SELECT ec2go.ecid, ec2go.ec_desc, ec2go.go FROM ec2go WHERE ec2go.go LIKE ?";


	private final String queryInterproByGi = "SELECT p.interpro FROM protein2ipr AS p JOIN gi2uniprot AS g ON g.uniprot LIKE p.uniprot "
			+ "WHERE g.gi LIKE ?";


	private final String queryUniprotByGi = "SELECT g.uniprot FROM gi2uniprot AS g WHERE g.gi LIKE ?";


	private final String queryInterproByUniprot = "SELECT p.interpro FROM protein2ipr AS p WHERE p.uniprot LIKE ?";


	private final String queryGiByAccession = "SELECT protein_gi, genomic_nucleotide_gi, RNA_nucleotide_gi FROM gene2accession WHERE "
			+ "protein_accession LIKE ? OR genomic_nucleotide_accession LIKE ? OR RNA_nucleotide_accession LIKE ?";


	/**
	 * Returns columns in the order id, evidence, category, term, so getGoByUniprot reads term from
	 * index 3 and category from index 2; the term is the ec2go description with "GO:" removed, so
	 * only GO ids present in ec2go yield rows.
	 */
	private final String queryGoByUniprot = "SELECT go.GO_ID AS id, go.Evidence AS evidence, go.Aspect AS category, REPLACE(ec.ec_desc, 'GO:', '') AS term "
			+ "FROM goa_uniprot AS go JOIN ec2go AS ec ON ec.go LIKE go.GO_ID WHERE go.UniprotKB LIKE ?";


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
	 * Evidence codes in order of preference: getBestMap returns the first of these present in a
	 * group, e.g. a term seen with IEA and ISS keeps the ISS entry; a group whose codes are all
	 * absent from this array is dropped.
	 */
	private final String[] ARRAY_EV = {"EXP", "IDA", "IPI", "IMP", "IGI", "IEP", "ISS", "ISO", "ISA", "ISM", "IGC", "RCA", "TAS", "NAS", "IC", "ND", "IEA", "NR"};


	public SearchGoHTTPBatchRunnable(Shell shell, File[] listFiles, Map<String, Integer> mapLines, int column, int columnType, boolean addEnzymeCodes, boolean addInterPro) {
		this.listFiles = listFiles;
		this.mapLines = mapLines;
		this.column = column;
		this.columnType = columnType;
		this.addEnzymeCodes = addEnzymeCodes;
		this.addInterPro = addInterPro;
	}


	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			//Run the job
			int counter = 1;
			int totalLineCount = 0;

			// Total work is the sum of all line counts, e.g. files of 100 and 50 lines give 150
			// units.
			for (String key: mapLines.keySet()) {
				totalLineCount += mapLines.get(key);
			}

			monitor.beginTask("Parse files", totalLineCount);

			for (File file: listFiles) {
				monitor.subTask("Parsing file (" + df.format(counter++) + "/" + df.format(listFiles.length) + "): " + file.getName());
				// Each file's sub-monitor is allotted its line count from mapLines; a missing
				// entry makes the unboxing throw and ends the whole batch in the catch below.
				searchGo(file, new SubProgressMonitor(monitor, mapLines.get(file.getAbsolutePath()), SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));

				monitor.worked(1);

				// Cancellation ends the loop by throwing InterruptedException, but the catch below
				// takes it like any other exception, so run returns normally and later files stay
				// unprocessed.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		}
		catch(Exception ex) {
			// An error from any file stops the remaining files and is printed only in debug mode.
			if (debug) ex.printStackTrace();
		}
		finally {
			monitor.done();
		}
	}



	/**
	 * Returns the number of rows processed and overwrites csvFile with the enriched rows; any
	 * error inside the row loop returns 0 and leaves the file unwritten, while exceptions raised
	 * while reading the file, before the try, propagate to the caller.
	 */
	public int searchGo(File csvFile, IProgressMonitor monitor) throws InterruptedException, CSVUtils.ColumnCountNotDoneException, InvocationTargetException, IOException {
		csvUtils = new CSVUtils(csvFile);

		char separator = CSVUtils.autodetectSeparator(csvFile.getAbsolutePath());
		char delimiter = CSVUtils.autodetectDelimiter(csvFile.getAbsolutePath(), separator);

		// Get column count
		if (delimiter == 'N') {
			// A delimiter of 'N' from autodetection selects the parsing overloads that take no
			// delimiter character.
			csvUtils.parseColumnCount(separator, new NullProgressMonitor());
		} else {
			csvUtils.parseColumnCount(separator, delimiter, new NullProgressMonitor());
		}

		// Headers and rows are parsed to this width, and the added result columns are appended
		// after it.
		columnCount = csvUtils.getColumnCount();
		String[] headers;

		//Prepare the parse
		if (delimiter == 'N') {
			// Headers
			headers = csvUtils.getHeaders(separator, columnCount);
		} else {
			headers = csvUtils.getHeaders(separator, delimiter, columnCount);
		}

		if (delimiter == 'N') {
			// Rows
			model = csvUtils.getRowsBuffered(columnCount, separator, true, false, new NullProgressMonitor());
			// A null row list aborts here with InterruptedException, thrown before the try, so it
			// reaches run rather than the catch below.
			if (model == null) throw new InterruptedException();
		} else {
			// Rows
			model = csvUtils.getRowsBuffered(columnCount, separator, delimiter, true, false,new NullProgressMonitor());
		}

		int modelLength = model.size();

		try {
			monitor.beginTask("Gene Ontology search", modelLength);

			int counter = 0;
			String key, uniprot, geneId, gi, ecString, interproString;
			List<Map<String, String>> goMapList;

			for (int i = 0; i < modelLength; i++) {
				row = model.get(i);
				// The identifier in the chosen column drives every lookup for this row.
				key = row.get(column);

				monitor.subTask("Parsing row (" + df.format(counter + 1) + "/" + df.format(modelLength) + ")");

				goMapList = null;

				//First try to search for a GO by Gene ID
				if (columnType == 0) { //GI identificator
					//Search geneId by GI
					geneId = getGeneIdByGi(key);
					
					//Search GO by geneId
					goMapList = getGoByGeneId(geneId);
					// When the gene id path gives no GO entries, the GI is mapped to a UniProt id
					// and the GO table keyed by UniProt is tried; a null UniProt id makes
					// getGoByUniprot return null.
					if (goMapList == null || goMapList.size() == 0) {
						uniprot = getUniprotByGi(key);
						goMapList = getGoByUniprot(queryGoByUniprot, uniprot);
					}
				} else if (columnType == 1) { //Accession identificator
					if (debug) System.out.println("Search GO by Accession");
					// The accession is first turned into a GI, then the GO query matching any of
					// the three GI columns is run with it.
					gi = getGiByAccession(key);
					goMapList = getGoByKey(queryGoByGi, gi);
				}

				//Second mapping the GO with the EC if selected
				if (addEnzymeCodes && goMapList != null) {
					// One EC query per GO entry; the result is joined later only if goMapList is
					// non-empty.
					ecList = getEcByGo(goMapList);
				}

				//Third mapping the GI with the InterPro if selected
				if (addInterPro && goMapList != null) {
					if (columnType == 0) {
						// InterPro ids come from the row's original identifier, not from the GO
						// results; null and empty lists both end up as NULLSTRING below.
						interproList = getInterproByGi(key);
					} else {
						interproList = getInterproByAccession(key);
					}
				}


				// Rows without GO entries still get as many added columns as rows with hits: "0"
				// plus two placeholders, plus one per enabled option.
				if (goMapList == null || goMapList.size() == 0) {
					row.add("0");
					row.add(NULLSTRING);
					row.add(NULLSTRING);
					if (addEnzymeCodes) row.add(NULLSTRING);
					if (addInterPro) row.add(NULLSTRING);
				}
				else {

					// Column order here must match the header names appended in saveDocument:
					// count, GO, evidence, then EC and InterPro if enabled.
					row.add(String.valueOf(goMapList.size()));
					row.add(createGoString(goMapList));
					row.add(createEvidenceString(goMapList));

					if (addEnzymeCodes) {
						if (ecList == null) {
							row.add(NULLSTRING);
						} else {
							ecString = createEnzymeString(ecList);

							if (ecString == null || ecString.length() == 0) {
								row.add(NULLSTRING);
							} else {
								row.add(ecString);
							}
						}
					}

					if (addInterPro) {
						if (interproList == null) {
							row.add(NULLSTRING);
						} else {
							interproString = createInterproString(interproList);
							if (interproString == null || interproString.length() == 0) {
								row.add(NULLSTRING);
							} else {
								row.add(interproString);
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

			// Only reached when every row was processed; a cancellation or error leaves the input
			// file untouched.
			saveDocument(csvFile, headers, model);
			return counter;
		}
		catch(Exception ex) {
			if (debug) ex.printStackTrace();
			return 0;
		}
		finally {
			monitor.done();
		}
	}


	/**
	 * Builds one field from all entries, each as "[" + first letter of category + "]" + id + ":" +
	 * term + ";", e.g. category "function", id "X", term "T" gives "[f]X:T;". An empty category
	 * makes substring throw, which searchGo turns into a 0 result.
	 */
	private String createGoString(List<Map<String, String>> listMaps) {
		StringBuilder builder = new StringBuilder();

		for (Map<String, String> map: listMaps) {
			builder.append("[" + map.get("category").substring(0, 1) + "]");
			builder.append(map.get("id"));
			builder.append(":");
			builder.append(map.get("term"));
			builder.append(";");
		}

		return builder.toString();
	}


	/**
	 * Writes one evidence code per entry in the same order as createGoString, each followed by
	 * ';', so the nth code belongs to the nth GO entry.
	 */
	private String createEvidenceString(List<Map<String, String>> listMaps) {
		StringBuilder builder = new StringBuilder();

		for (Map<String, String> map: listMaps) {
			builder.append(map.get("ev"));
			builder.append(";");
		}

		return builder.toString();
	}


	/**
	 * Joins ids with a ';' after each, e.g. [a, b] gives "a;b;"; an empty list gives "", which
	 * searchGo replaces with NULLSTRING.
	 */
	private String createEnzymeString(List<String> listEC) {
		StringBuilder builder = new StringBuilder();

		for (String ec: listEC) {
			builder.append(ec);
			builder.append(";");
		}

		return builder.toString();
	}


	/**
	 * Same format as createEnzymeString.
	 */
	private String createInterproString(List<String> listInterpro) {
		StringBuilder builder = new StringBuilder();

		for (String interpro: listInterpro) {
			builder.append(interpro);
			builder.append(";");
		}

		return builder.toString();
	}


	/**
	 * Returns null for an empty gene id or an empty or failed query, otherwise the best entry per
	 * term. Example: rows (T1, IEA), (T1, IDA), (T2, ND) sort into runs T1 and T2; getBestMap
	 * keeps IDA for T1 because it precedes IEA in ARRAY_EV, and ND for T2, giving two entries.
	 */
	private List<Map<String, String>> getGoByGeneId(String key) {
		if (debug) System.out.println("Search GO by key: " + key + " (" + dateFormat.format(System.currentTimeMillis()) + ")");


		//Step1 - Get All GO IDs from a GeneID
		List<Map<String, String>> listGoMaps = new ArrayList<Map<String, String>>();

		if (debug) System.out.println("\t->Start query " + "(" + dateFormat.format(System.currentTimeMillis()) + ")");

		if (key == null || key.length() == 0) return null;

		String preparedQuery = null;
		preparedQuery = PipelineCommanderQueryUtils.prepareQuery(queryGoByGeneId, new String[] {key}, new String[]{"i"});


		List<List<String>> model = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

		//If query withot connection error
		if (model != null && model.size() > 0) {
			//Parse Response
			for (int i=1;i<model.size();i++){
				// Row 0 of a query result is skipped here and in every other reader, so data
				// starts at index 1.
				final List<String> row = model.get(i);

				if (row.size() > 0) {
					listGoMaps.add(new HashMap<String, String>() {{
						put("id", row.get(0));
						put("ev", row.get(1));
						put("term", row.get(2));
						put("category", row.get(3));
					}});
				}
			}

			if (debug) System.out.println("\t->Start filtering GOs (" + dateFormat.format(System.currentTimeMillis()) + ")");

			//Step2 - Sort GO List by value of term
			Collections.sort(listGoMaps , new Comparator<Map<String, String>>() {
				@Override
				public int compare(Map<String, String> o1, Map<String, String> o2) {
					return o1.get("term").compareTo(o2.get("term"));
				}
			});

			//Step3 - Filter Top GO by preference of Evidence codes
			List<Map<String, String>> bestGoMaps = new ArrayList<Map<String, String>>();
			List<Map<String, String>> currentGoMaps = new ArrayList<Map<String, String>>();

			Map<String, String> bestMap;
			String currentTerm = null;
			String term = null;

			// Sorting by term made equal terms adjacent, so one pass splits the list into runs of
			// equal term; a run ends when the term changes and is reduced to one entry by
			// getBestMap.
			for (int i=0;i<listGoMaps.size();i++) {
				term = listGoMaps.get(i).get("term");

				// currentTerm is null only before the first entry, which simply opens the first
				// run.
				if (currentTerm == null) {
					currentGoMaps.add(listGoMaps.get(i));
				}
				else if (currentTerm.equals(term)) {
					currentGoMaps.add(listGoMaps.get(i));

				}
				else {
					bestMap = getBestMap(currentGoMaps);
					if (bestMap != null) bestGoMaps.add(getBestMap(currentGoMaps));

					currentGoMaps = new ArrayList<Map<String, String>>();
					currentGoMaps.add(listGoMaps.get(i));
				}

				currentTerm = term;
			}

			//Add the last segment of collected GOs
			bestMap = getBestMap(currentGoMaps);
			// The final run is never closed inside the loop, so it is reduced here; with no
			// entries getBestMap gets an empty list and returns null, leaving the result empty.
			if (bestMap != null) bestGoMaps.add(bestMap);

			if (debug) System.out.println("\t->Finished filtering GOs (" + dateFormat.format(System.currentTimeMillis()) + ")");

			return bestGoMaps;
		}

		return null;
	}



	/**
	 * Same sort, group and pick steps as getGoByGeneId, but the key is bound to all three query
	 * parameters and there is no empty-key check; null comes only from a failed query.
	 */
	private List<Map<String, String>> getGoByKey(String query, String key) {
		if (debug) System.out.println("Search GO by key: " + key + " (" + dateFormat.format(System.currentTimeMillis()) + ")");


		//Step1 - Get All GO IDs from string key
		List<Map<String, String>> listGoMaps = new ArrayList<Map<String, String>>();

		String preparedQuery = null;
		preparedQuery = PipelineCommanderQueryUtils.prepareQuery(query, new String[] {key, key, key}, new String[]{"s", "s", "s"});

		List<List<String>> model = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

		if (debug) System.out.println("\t->Start query " + "(" + dateFormat.format(System.currentTimeMillis()) + ")");

		//If query withot connection error
		if (model == null) return null;

		//Parse Response
		for (int i=1;i<model.size();i++){
			final int fi = i;

			listGoMaps.add(new HashMap<String, String>() {{
				put("id", model.get(fi).get(0));
				put("ev", model.get(fi).get(1));
				put("term", model.get(fi).get(2));
				put("category", model.get(fi).get(3));

			}});
		}

		if (debug) System.out.println("\t->End query " + "(" + dateFormat.format(System.currentTimeMillis()) + ")");
		if (debug) System.out.println("\t->Start filtering GOs (" + dateFormat.format(System.currentTimeMillis()) + ")");

		//Step2 - Sort GO List by value of term
		Collections.sort(listGoMaps , new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get("term").compareTo(o2.get("term"));
			}
		});

		//Step3 - Filter Top GO by preference of Evidence codes
		List<Map<String, String>> bestGoMaps = new ArrayList<Map<String, String>>();
		List<Map<String, String>> currentGoMaps = new ArrayList<Map<String, String>>();

		String currentTerm = null;
		String term = null;
		Map<String, String> bestMap;

		for (int i=0;i<listGoMaps.size();i++) {
			term = listGoMaps.get(i).get("term");

			if (currentTerm == null) {
				currentGoMaps.add(listGoMaps.get(i));
			}
			else if (currentTerm.equals(term)) {
				currentGoMaps.add(listGoMaps.get(i));
			}
			else {
				bestMap = getBestMap(currentGoMaps);
				if (bestMap != null) bestGoMaps.add(getBestMap(currentGoMaps));

				currentGoMaps = new ArrayList<Map<String, String>>();
				currentGoMaps.add(listGoMaps.get(i));
			}

			currentTerm = term;
		}

		//Add the last segment of collected GOs
		bestMap = getBestMap(currentGoMaps);
		if (bestMap != null) bestGoMaps.add(bestMap);

		if (debug) System.out.println("\t->Finished filtering GOs (" + dateFormat.format(System.currentTimeMillis()) + ")");

		return bestGoMaps;
	}



	/**
	 * Sorts the group in place by evidence code, which the binary search requires, then tries the
	 * codes of ARRAY_EV in order and returns the first entry holding one; returns null when none
	 * of the group's codes is listed.
	 */
	private Map<String, String> getBestMap(List<Map<String, String>> equalMaps) {
		//Parse best key on the Evidence codes
		Map<String, String> tempMap = new HashMap<String, String>();

		//Sort the list of evidence codes
		Collections.sort(equalMaps,  new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get("ev").compareTo(o2.get("ev"));
			}
		});

		// Preference comes from the order of ARRAY_EV, not from the sorted order of the group.
		for (String ev: ARRAY_EV) {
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

		return null;
	}


	/**
	 * Runs one query per non-empty GO id and collects column 0 of every returned row, so an EC
	 * shared by two GO ids appears twice; a failing query adds nothing and does not stop the
	 * others.
	 */
	private List<String> getEcByGo(List<Map<String, String>> goHashMap) {
		if (debug) System.out.println("Search EC by GO");

		List<String> listEc = new ArrayList<String>();
		String goId = null;

		for (Map<String, String> goMap: goHashMap) {
			goId = goMap.get("id");

			if (goId != null && goId.length() > 0) {
				String preparedQuery = null;
				preparedQuery = PipelineCommanderQueryUtils.prepareQuery(queryEcByGo, new String[] {goId}, new String[]{"s"});
				List<List<String>> model = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

				//If query without connection error
				if (model != null && model.size() >= 0) {
					try {
						for (int i=1;i<model.size();i++){
							final String v = model.get(i).get(0);
							if (v != null && v.length() > 0) {
								listEc.add(v);
							}
						}
					}
					catch(Exception ex) {
					}
				}
			}
		}

		return listEc;
	}



	/**
	 * Returns column 0 of every returned row, or an empty list when the query yields nothing.
	 */
	private List<String> getInterproByUniprot(String uniprot) {
		String preparedQuery = null;
		preparedQuery = PipelineCommanderQueryUtils.prepareQuery(queryInterproByUniprot, new String[] {uniprot}, new String[]{"s"});

		List<List<String>> model = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);
		List<String> listInterpro = new ArrayList<String>();

		//If query withot connection error
		if (model != null && model.size() >= 0) {
			try {
				for (int i=1;i<model.size();i++){
					final String v = model.get(i).get(0);
					if (v != null && v.length() > 0) {
						listInterpro.add(v);
					}
				}
			}
			catch(Exception ex) {
			}
		}

		return listInterpro;
	}


	/**
	 * Returns an empty list for an empty GI but null when no UniProt id is found; searchGo writes
	 * NULLSTRING in both cases.
	 */
	private List<String> getInterproByGi(String gi) {
		if (debug) System.out.println("Search Interpro by GI");

		List<String> listInterpro = new ArrayList<String>();
		String uniprot;

		if (gi == null || gi.length() <= 0) return listInterpro;
		// The GI is matched with a "g" prefix, e.g. "12345" becomes "g12345"; the startsWith check
		// avoids doubling it, and getUniprotByGi applies the same rule.
		if (!gi.startsWith("g")) gi = "g" + gi;

		uniprot = getUniprotByGi(gi);
		if (uniprot == null) return null;

		listInterpro = getInterproByUniprot(uniprot);

		return listInterpro;
	}



	/**
	 * Chains three lookups, accession to GI, GI to UniProt, UniProt to InterPro; a miss at either
	 * of the first two returns null.
	 */
	private List<String> getInterproByAccession(String accession) {
		if (debug) System.out.println("Search interpro by accession");

		List<String> listInterpro = new ArrayList<String>();
		String uniprot;
		String gi;

		if (accession == null || accession.length() <= 0) return listInterpro;
		gi = getGiByAccession(accession);
		if (gi == null) return null;

		uniprot = getUniprotByGi(gi);
		if (uniprot == null) return null;

		listInterpro = getInterproByUniprot(uniprot);

		return listInterpro;
	}


	private String getGiByAccession(String accession) {
		if (debug) System.out.println("Search Gi by Accession: " + accession);

		String gi = null;
		String preparedQuery;

		if (accession == null || accession.length() == 0) return null;
		// An accession without a ".digits" suffix gets ".%" appended so the LIKE matches any
		// version, e.g. "AB123" becomes "AB123.%" while "AB123.2" is kept.
		if (!accession.matches("^.+\\.\\d+$")) accession = accession + ".%";

		//Step1 - Transform Accession to Gi
		String giProtein = null;
		String giNucleotide = null;
		String giRna = null;

		preparedQuery = PipelineCommanderQueryUtils.prepareQuery(queryGiByAccession, new String[] {accession, accession, accession}, new String[]{"s", "s", "s"});
		List<List<String>> model = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

		//If query withot connection error
		if (model != null && model.size() >= 0) {
			try {
				// Only the first data row is used; with no rows the index lookup throws and the
				// catch leaves gi null.
				giProtein = model.get(1).get(0);
				giNucleotide = model.get(1).get(1);
				giRna = model.get(1).get(2);

				// Prefers the protein GI, then the genomic one, then the RNA one, skipping empty
				// values.
				if (giProtein != null && giProtein.length() > 0) {
					gi = giProtein;
				} else if (giNucleotide != null && giNucleotide.length() > 0) {
					gi = giNucleotide;
				} else if (giRna != null && giRna.length() > 0) {
					gi = giRna;
				}
			}
			catch(Exception ex) {
			}
		}

		return gi;
	}

	/**
	 * Same grouping as getGoByGeneId, fed by a query whose columns put category before term; a
	 * null key or failed query returns null.
	 */
	private List<Map<String, String>> getGoByUniprot(String query, String key) {

		//Step1 - Get All GO IDs from string key
		if (key == null) return null;
		List<Map<String, String>> listGoMaps = new ArrayList<Map<String, String>>();

		String preparedQuery = null;
		preparedQuery = PipelineCommanderQueryUtils.prepareQuery(query, new String[] {key}, new String[]{"s"});

		List<List<String>> model = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

		//If query withot connection error
		if (model == null) return null;

		//Parse Response
		for (int i=1;i<model.size();i++){
			final List<String> row = model.get(i);

			try {
				// A row too short for four columns throws here and is skipped after its stack
				// trace is printed, without stopping the loop.
				listGoMaps.add(new HashMap<String, String>() {{
					put("id", row.get(0));
					put("ev", row.get(1));
					put("term", row.get(3));
					put("category", row.get(2));

				}});
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		//Step2 - Sort GO List by value of term
		Collections.sort(listGoMaps , new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get("term").compareTo(o2.get("term"));
			}
		});

		//Step3 - Filter Top GO by preference of Evidence codes
		List<Map<String, String>> bestGoMaps = new ArrayList<Map<String, String>>();
		List<Map<String, String>> currentGoMaps = new ArrayList<Map<String, String>>();

		String currentTerm = null;
		String term = null;
		Map<String, String> bestMap;

		for (int i=0;i<listGoMaps.size();i++) {
			term = listGoMaps.get(i).get("term");

			if (currentTerm == null) {
				currentGoMaps.add(listGoMaps.get(i));
			}
			else if (currentTerm.equals(term)) {
				currentGoMaps.add(listGoMaps.get(i));

			}
			else {
				bestMap = getBestMap(currentGoMaps);
				if (bestMap != null) bestGoMaps.add(getBestMap(currentGoMaps));

				currentGoMaps = new ArrayList<Map<String, String>>();
				currentGoMaps.add(listGoMaps.get(i));
			}

			currentTerm = term;
		}

		//Add the last segment of collected GOs
		bestMap = getBestMap(currentGoMaps);
		if (bestMap != null) bestGoMaps.add(bestMap);

		return bestGoMaps;
	}



	/**
	 * Returns the first UniProt id listed for the prefixed GI, or null when there is none or the
	 * query fails.
	 */
	private String getUniprotByGi(String gi) {
		String uniprot = null;
		String preparedQuery = null;

		if (gi == null || gi.length() == 0) return null;
		if (!gi.startsWith("g")) gi = "g" + gi;

		preparedQuery = PipelineCommanderQueryUtils.prepareQuery(queryUniprotByGi, new String[] {gi}, new String[]{"s"});

		List<List<String>> model = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

		//If query withot connection error
		if (model != null && model.size() >= 0) {
			try {
				uniprot = model.get(1).get(0);
			}
			catch(Exception ex) {
			}
		}

		return uniprot;
	}


	/**
	 * Returns the gene id of the first data row only, even if the GI maps to several, or null when
	 * nothing matches or the query fails.
	 */
	private String getGeneIdByGi(String gi) {

		if (gi == null || gi.length() == 0) return null;
		String geneId = null;

		//Transform Gi to GeneID
		String preparedQuery = null;
		preparedQuery = PipelineCommanderQueryUtils.prepareQuery(queryGeneIdByGi, new String[] {gi, gi, gi}, new String[]{"s", "s", "s"});

		List<List<String>> model = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), DB_USER, DB_PASS, DB_NAME, preparedQuery);

		//If query withot connection error
		if (model != null && model.size() >= 0) {
			try {
				geneId = model.get(1).get(0);
			}
			catch(Exception ex) {
			}
		}

		return geneId;
	}



	/**
	 * Overwrites the file with the original headers and the added column names, then every row;
	 * each value is wrapped in double quotes and followed by ';', including the last, e.g. headers
	 * a and b give "a";"b";"GO#";"GO";"Evidence codes"; as the first line.
	 */
	private void saveDocument(File file, String[] headers, List<List<String>> model) throws IOException {
		BufferedWriter writer =  new BufferedWriter(new FileWriter(file));

		for (String header: headers) {
			writer.append(DEFAULT_DELIMITER + header +  DEFAULT_DELIMITER + DEFAULT_SEPARATOR);
		}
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

		for (List<String> row: model) {
			for (String field: row) {
				writer.append(DEFAULT_DELIMITER + field +  DEFAULT_DELIMITER + DEFAULT_SEPARATOR);
			}
			writer.newLine();
		}

		writer.close();
	}


	/**
	 * Turns on the stack traces and timing messages printed during the search.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
