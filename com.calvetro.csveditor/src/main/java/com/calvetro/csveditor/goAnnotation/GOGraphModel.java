/*
 * Builds an in-memory Gene Ontology term graph from one worksheet column. buildGraphModel scans
 * each row with the domain's accession and name regexes, and retrieveTermsFromDB then loads the
 * matching terms, their ancestor paths and their depths from the annotation database.
 * mapRowToTerms ties each row to those term objects, and fillParents adds edges above terms that
 * were found only as ancestors. Sequence counts and alpha-weighted node scores are computed last.
 * Every step reads and writes the shared field sets and maps, so the getters return empty
 * collections until buildGraphModel has run.
 */
package com.calvetro.csveditor.goAnnotation;

import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

public class GOGraphModel {

	/**
	 * Equals the number of monitor.worked(1) calls retrieveTermsFromDB makes when it runs to its
	 * end; buildGraphModel and mapRowToTerms each add one more unit per worksheet row.
	 */
	public static final int MONITOR_WORK_STEPS = 9;
	private static final NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * Page size for the LIMIT clause in retrieveTermsFromDB; results larger than this are fetched
	 * in several queries.
	 */
	private static final int maxRows = 10000;
	// Contains all values from the worksheet
	private List<List<String>> worksheetModel;
	// The GO term domain (BP, MF, CC)
	private GOTerm.GODomain termType;
	/**
	 * Cell index read from every worksheet row, so each row must have at least goColumnIndex + 1
	 * cells or line.get throws.
	 */
	private int goColumnIndex;
	/**
	 * Base of the distance weight in computeNodeScores: a count found d levels below a term is
	 * multiplied by alpha to the power d, so with alpha 0.5 a grandchild's count weighs 0.25.
	 */
	private double alpha;

	// Annotation database name
	private final String DB_ANNOTATION = PreferenceManager.getInstance().get("DB_PIPELINE", "");

    /**
     * Terms returned by the main query as the matched term itself, not as its ancestor;
     * package-visible and read directly by GOGraphComposite.
     */
    Set<GOTerm> csvTermsSet;
    /**
     * Terms that are loaded only as ancestors of worksheet terms; filled once the main query has
     * run.
     */
    Set<GOTerm> auxTermsSet;
	/**
	 * Worksheet row index to the term objects matched in that row.
	 */
	Map<Integer, Set<GOTerm>> csvRowToTermsMap;
	/**
	 * Holds every loaded term, worksheet and ancestor alike, by database id; allAccessionToTermMap
	 * holds the same objects keyed by accession.
	 */
	Map<Integer, GOTerm> allIdToTermMap;
	Map<String, GOTerm> allAccessionToTermMap;

	/**
	 * Constructor.
	 *
	 * @param worksheetModel
	 * @param goColumnIndex
	 * @param termType
	 * @param alpha
	 */
	public GOGraphModel(List<List<String>> worksheetModel, int goColumnIndex, GOTerm.GODomain termType, double alpha) {
		// Only stores the arguments and creates empty collections; no database work happens until
		// buildGraphModel.
		this.worksheetModel = worksheetModel;
	    this.termType = termType;
	    this.goColumnIndex = goColumnIndex;
	    this.alpha = alpha;
	    this.csvTermsSet = new HashSet<>();
		this.auxTermsSet = new HashSet<>();
		this.csvRowToTermsMap = new HashMap<>();
		this.allIdToTermMap = new HashMap<>();
		this.allAccessionToTermMap = new HashMap<>();
	}

	/**
	 *
	 * @param monitor
	 * @throws java.lang.InterruptedException
	 */
	public void buildGraphModel(IProgressMonitor monitor) throws InterruptedException {
		// Used to search for repeated accessions
		Map<Integer, Set<String>> csvRowToAccessionSetMap = new HashMap<>();
		// Names are collected apart from accessions because a cell can refer to a term by either
		// one, and the two go into separate IN lists.
		Map<Integer, Set<String>> csvRowToNameSetMap = new HashMap<>();
		String accessionPrefix = "GO:";
		// The builtin regex is used to identify each term within the CSV
		Pattern termTypeAccessionPattern = Pattern.compile(this.termType.getAccessionRegex());
		// Group 1 of each match is what is kept; for accessions it is prefixed with GO: before
		// storing.
		Pattern termTypeNamePattern = Pattern.compile(this.termType.getNameRegex());
		// Where the magical finding occurs
		for (int i = 0; i < worksheetModel.size(); i++) {
			List<String> line = worksheetModel.get(i);
			Set<String> thisRowAccessionSet = new HashSet<>();
			Set<String> thisRowNameSet = new HashSet<>();
			// Throws if this row is shorter than goColumnIndex + 1.
			String goField = line.get(goColumnIndex);//Will fetch GOTerm at each index
			Matcher termTypeAccessionMatcher = termTypeAccessionPattern.matcher(goField);
			Matcher termTypeNameMatcher = termTypeNamePattern.matcher(goField);
			// The sets drop repeats within a row, so a cell that lists the same accession twice
			// yields one entry.
			while (termTypeAccessionMatcher.find()) {
				thisRowAccessionSet.add(accessionPrefix + termTypeAccessionMatcher.group(1));
			}
			while (termTypeNameMatcher.find()) {
				thisRowNameSet.add(termTypeNameMatcher.group(1));
			}
			csvRowToAccessionSetMap.put(i, thisRowAccessionSet);
			csvRowToNameSetMap.put(i, thisRowNameSet);
			// Checked after each row, so a cancel stops before any database query and leaves the
			// model partly filled.
			if (monitor.isCanceled()) throw new InterruptedException();
			monitor.worked(1);
		}

		// Must run before mapRowToTerms, which searches csvTermsSet, and before the aux set is
		// derived from allIdToTermMap.
		retrieveTermsFromDB(this.termType, csvRowToAccessionSetMap, csvRowToNameSetMap, monitor);
		mapRowToTerms(csvRowToAccessionSetMap, csvRowToNameSetMap, monitor);
		// Aux terms are all terms not in CSV
		auxTermsSet = new HashSet<>(
				allIdToTermMap.size() - csvTermsSet.size());
		// Aux terms are all loaded terms minus worksheet terms, e.g. 12 loaded and 5 in the
		// worksheet leave 7.
		for (GOTerm term : allIdToTermMap.values()) {
			if (!csvTermsSet.contains(term)) {
				auxTermsSet.add(term);
			}
		}
		// Debug output of each row's matched terms and of the set sizes.
		for (int index : csvRowToTermsMap.keySet()) {
			System.out.println("Row " + index + " -> " + csvRowToTermsMap.get(index));
		}
		System.out.println(csvTermsSet.size() + " terms of type " + this.termType.getPrettyName() + " in the CSV");
		System.out.println(allIdToTermMap.values().size() + " total terms");
		System.out.println(auxTermsSet.size() + " auxiliary terms");
		// The main query only links worksheet terms to their ancestors, so edges among ancestor
		// terms are loaded here before any scores are summed.
		fillParents(auxTermsSet);
		// Depends on csvRowToTermsMap and on the ancestor sets that are now complete.
		doSequenceCount();
		// The -1 start makes the term's own count get distance 0, so it is weighted by alpha to
		// the power 0, which is 1.
		for (GOTerm term : allIdToTermMap.values()) {
			term.setNodeScore(computeNodeScores(term, -1));
		}
	}

	/**
	 *
	 * @param termType
	 * @param indexToAccessionMap
	 * @param indexTonameMap
	 * @param monitor
	 */
	private void retrieveTermsFromDB(
			GOTerm.GODomain termType,
			Map<Integer, Set<String>> indexToAccessionMap,
			Map<Integer, Set<String>> indexTonameMap,
			IProgressMonitor monitor
	) {

		// Merges the per-row sets into one set of accessions and one set of names so that each
		// value is bound only once in the query.
		monitor.subTask("Filtering repeated worksheet terms.");
		Set<String> uniqueAccessionSet = new HashSet<>(indexToAccessionMap.values().size());
		for (Set<String> accessionSet : indexToAccessionMap.values()) {
			for (String accession : accessionSet) {
				uniqueAccessionSet.add(accession);
			}
		}
		Set<String> uniqueNameSet = new HashSet<>(indexTonameMap.values().size());
		for (Set<String> nameSet : indexTonameMap.values()) {
			for (String name : nameSet) {
				uniqueNameSet.add(name);
			}
		}
		monitor.worked(1);

		monitor.subTask("Determining graph size. This operation requires a remote database\n" +
				"connection and can take a few minutes.");
		// Each result row pairs one matched term with one of its ancestor paths; the ORDER BY
		// gives the fixed row order that the LIMIT paging below reads from.
		StringBuilder querySB = new StringBuilder("SELECT t.id, t.name, t.term_type, t.acc, t.is_obsolete, p.relationship_type_id, "
				+ "p.distance, p.relation_distance, p.term1_id AS p_id, t2.name AS p_name, t2.term_type AS p_term_type, "
				+ "t2.acc AS p_acc, t2.is_obsolete AS p_is_obsolete "
				+ "FROM " + DB_ANNOTATION + ".`term` AS t "
				+ "LEFT JOIN " + DB_ANNOTATION + ".`graph_path` AS p "
				+ "ON p.term2_id=t.id "
				+ "LEFT JOIN " + DB_ANNOTATION + ".`term` AS t2 "
				+ "ON t2.id=p.term1_id "
				+ "WHERE t2.term_type='" + termType.getName() + "' "
				+ "AND p.distance > 0 "
				+ "AND (");
		monitor.worked(1);
		// Values bound to the query placeholders, in order
		List<String> queryParams = new ArrayList<>();
		List<String> queryParamTypes = new ArrayList<>();
		// Builds one placeholder per value and records its type; two accessions give "t.acc IN (?,
		// ?)" once the trailing ", " is cut.
		if (uniqueAccessionSet.size() > 0) {
			querySB.append("t.acc IN (");
			for (String accession : uniqueAccessionSet) {
				querySB.append("?, ");
				queryParams.add(accession);
				queryParamTypes.add("s");
			}
			querySB.delete(querySB.length() - ", ".length(), querySB.length());
			querySB.append(")");
			// OR joins the two lists only when both are non-empty, inside the parenthesis opened
			// by "AND (".
			if (uniqueNameSet.size() > 0) {
				querySB.append(" OR ");
			}
		}
		if (uniqueNameSet.size() > 0) {
			querySB.append("t.name IN (");
			for (String name : uniqueNameSet) {
				querySB.append("?, ");
				queryParams.add(name);
				queryParamTypes.add("s");
			}
			querySB.delete(querySB.length() - ", ".length(), querySB.length());
			querySB.append(")");
		}
		querySB.append(") ORDER BY t.id ASC, p.term1_id ASC, p.relationship_type_id ASC, p.distance ASC, p.relation_distance ASC");
		// With no values the query would end in an empty "AND ()", so the method returns and the
		// fields keep their constructor values.
		if (uniqueAccessionSet.size() + uniqueNameSet.size() == 0) {
			return;
		}
		monitor.worked(1);
		// Wraps the full query as a subquery so the count covers exactly the rows that paging will
		// fetch.
		StringBuilder countQuerySB = new StringBuilder("SELECT COUNT(*) FROM (" + querySB.toString() + ") AS `blah`");
		String preparedCountQuery = PipelineCommanderQueryUtils.prepareQuery(countQuerySB.toString(),
				queryParams.toArray(new String[0]), queryParamTypes.toArray(new String[0]));
		System.out.println(preparedCountQuery);
		List<List<String>> countResultSetAsList = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance(),
				PreferenceManager.getInstance().get("ssh_host", ""), PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""), PreferenceManager.getInstance().get("DB_PIPELINE", ""), preparedCountQuery);
		// Row 0 of a result is the header, so the count is in row 1.
		int rowCount = Integer.parseInt(countResultSetAsList.get(1).get(0));
		monitor.worked(1);

		monitor.subTask("Building graph (" + numberFormat.format(uniqueAccessionSet.size() + uniqueNameSet.size())
				+ " terms in worksheet).");
		// Resets the shared collections; the capacities are only sizing hints.
		this.csvTermsSet = new HashSet<>(uniqueAccessionSet.size() + uniqueNameSet.size());
		// To fetch objects from existing hashmaps using only ID and accession
		this.allIdToTermMap = new HashMap<>(rowCount);
		this.allAccessionToTermMap = new HashMap<>(rowCount);
		// No matching terms in the database
		if (rowCount == 0) {
			return;
		}
		// Splits the query into pages of maxRows rows
		querySB.append(" LIMIT ? , ?");
		// Keeps query results grouped
		List<List<String>> resultSetAsList = new ArrayList<>(rowCount + 1);
		// Pages the query by offset; 25000 rows give offsets 0, 10000 and 20000, so three queries.
		for (int j = 0; j < rowCount; j += maxRows) {
			// Prepares query for safe execution, limited to maxRows rows per page
			List<String> pageParams = new ArrayList<>(queryParams);
			// Offset and page size are added after the term values because the LIMIT placeholders
			// come last in the query text.
			pageParams.add(Integer.toString(j));
			pageParams.add(Integer.toString(maxRows));
			List<String> pageParamTypes = new ArrayList<>(queryParamTypes);
			pageParamTypes.add("i");
			pageParamTypes.add("i");
			String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(querySB.toString(), pageParams.toArray(new String[0]), pageParamTypes.toArray(new String[0]));
			System.out.println(preparedQuery);
			List<List<String>> tempResultSetAsList = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance(),
					PreferenceManager.getInstance().get("ssh_host", ""), PreferenceManager.getInstance().get("DB_USER", ""),
					PreferenceManager.getInstance().get("DB_PASS", ""), PreferenceManager.getInstance().get("DB_PIPELINE", ""), preparedQuery);
			// Join rows from each query, if it is the first, all rows are joined, else, the header is discarded
			resultSetAsList.addAll(tempResultSetAsList.subList(j == 0 ? 0 : 1, tempResultSetAsList.size()));
		}
		monitor.worked(1);

		// Columns are found by header name; indexOf matches whole names, so "distance" does not
		// pick up "relation_distance".
		int idIndex = resultSetAsList.get(0).indexOf("id");
		int nameIndex = resultSetAsList.get(0).indexOf("name");
		int accIndex = resultSetAsList.get(0).indexOf("acc");
		int isObsoleteIndex = resultSetAsList.get(0).indexOf("is_obsolete");
		int parentIdIndex = resultSetAsList.get(0).indexOf("p_id");
		int parentNameIndex = resultSetAsList.get(0).indexOf("p_name");
		int parentAccIndex = resultSetAsList.get(0).indexOf("p_acc");
		int parentIsObsoleteIndex = resultSetAsList.get(0).indexOf("p_is_obsolete");
		int distanceIndex = resultSetAsList.get(0).indexOf("distance");
		// Skips the header, which the paging loop kept only from the first page.
		for (List<String> resultRow : resultSetAsList.subList(1, resultSetAsList.size())) {
			int dbId = Integer.parseInt(resultRow.get(idIndex));
			String name = resultRow.get(nameIndex);
			String accession = resultRow.get(accIndex);
			boolean isObsolete = Integer.parseInt(resultRow.get(isObsoleteIndex)) == 1;
			int parentDBId = Integer.parseInt(resultRow.get(parentIdIndex));
			String parentName = resultRow.get(parentNameIndex);
			String parentAccession = resultRow.get(parentAccIndex);
			boolean parentIsObsolete = Integer.parseInt(resultRow.get(parentIsObsoleteIndex)) == 1;
			int distance = Integer.parseInt(resultRow.get(distanceIndex));
			// Term
			GOTerm term = allIdToTermMap.get(dbId);
			// A term appears once per ancestor path, so only its first row creates the object and
			// later rows reuse it.
			if (term == null) {
				term = new GOTerm(dbId, name, termType, accession, isObsolete);
				allIdToTermMap.put(dbId, term);
				allAccessionToTermMap.put(accession, term);
			}
			// Added on every row; the set keeps one copy.
			csvTermsSet.add(term);
			// Parent term
			GOTerm parentTerm = allIdToTermMap.get(parentDBId);

			// Ancestors are created with the same domain as the matched term.
			if (parentTerm == null) {
				parentTerm = new GOTerm(parentDBId, parentName, termType, parentAccession, parentIsObsolete);
				allIdToTermMap.put(parentDBId, parentTerm);
				allAccessionToTermMap.put(parentAccession, parentTerm);
			}

			// Relationship
			if (distance > 0) {
				// Set ancestors
				term.addAncestor(parentTerm);
						// The WHERE clause already requires distance > 0, so every row here
						// records an ancestor and descendant link in both directions.
						parentTerm.addDescendant(term);
			}
			// If it's a parent
			if (distance == 1) {
						// Distance 1 marks a direct parent, which gets child and parent links as
						// well.
						term.addParent(parentTerm);
					parentTerm.addChild(term);
			}
		}
		monitor.worked(1);

		// Set node depths
		StringBuilder depthQuerySB = new StringBuilder("SELECT d.acc, d.distance FROM "
				+ DB_ANNOTATION + ".`go_depth` AS d "
				+ "WHERE d.acc IN (");
		// One placeholder per loaded accession, ancestors included; rowCount > 0 guarantees at
		// least one, so the IN list is never empty.
		List<String> depthParams = new ArrayList<>(allAccessionToTermMap.size());
		List<String> depthParamTypes = new ArrayList<>(allAccessionToTermMap.size());
		for (String accession : allAccessionToTermMap.keySet()) {
			depthQuerySB.append("?, ");
			depthParams.add(accession);
			depthParamTypes.add("s");
		}
		depthQuerySB.delete(depthQuerySB.length() - ", ".length(), depthQuerySB.length());
		depthQuerySB.append(")");
		String preparedDepthQuery = PipelineCommanderQueryUtils.prepareQuery(depthQuerySB.toString(),
				depthParams.toArray(new String[0]), depthParamTypes.toArray(new String[0]));
		monitor.worked(1);
		resultSetAsList = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance(),
				PreferenceManager.getInstance().get("ssh_host", ""), PreferenceManager.getInstance().get("DB_USER", ""),
				PreferenceManager.getInstance().get("DB_PASS", ""), PreferenceManager.getInstance().get("DB_PIPELINE", ""), preparedDepthQuery);
		monitor.worked(1);

		// The depth result has a fresh header, so its column indexes are looked up again.
		accIndex = resultSetAsList.get(0).indexOf("acc");
		int depthIndex = resultSetAsList.get(0).indexOf("distance");
		for (List<String> resultRow : resultSetAsList.subList(1, resultSetAsList.size())) {
			String accession = resultRow.get(accIndex);
			int depth = Integer.parseInt(resultRow.get(depthIndex));
			// Each returned accession came from the IN list, so the map lookup finds its term.
			allAccessionToTermMap.get(accession).setDepth(depth);
		}
		monitor.worked(1);
	}

	/**
	 *
	 * @param indexToAccessionSetMap
	 * @param indexToNameSetMap
	 * @param monitor
	 * @throws java.lang.InterruptedException
	 */
	private void mapRowToTerms(Map<Integer, Set<String>> indexToAccessionSetMap, Map<Integer, Set<String>> indexToNameSetMap, IProgressMonitor monitor) throws InterruptedException {
		// Compares each row's values with every worksheet term, ignoring case, so "go:0005634" in
		// a cell still matches the term with accession "GO:0005634".
		this.csvRowToTermsMap = new HashMap<>(indexToAccessionSetMap.size());
		for (int index : indexToAccessionSetMap.keySet()) {
			// Sized for every accession and name found in this row.
			Set<GOTerm> thisIndexTermSet = new HashSet<>(indexToAccessionSetMap.get(index).size() + indexToNameSetMap.get(index).size());
			for (String accession : indexToAccessionSetMap.get(index)) {
				for (GOTerm term : csvTermsSet) {
					if (term.getAccession().equalsIgnoreCase(accession)) {
						thisIndexTermSet.add(term);
					}
				}
			}
			for (String name : indexToNameSetMap.get(index)) {
				for (GOTerm term : csvTermsSet) {
					if (term.getName().equalsIgnoreCase(name)) {
						thisIndexTermSet.add(term);
					}
				}
			}
			this.csvRowToTermsMap.put(index, thisIndexTermSet);
			// Same cancel rule as the scan in buildGraphModel, one check per row.
			if (monitor.isCanceled()) throw new InterruptedException();
			monitor.worked(1);
		}
	}

	/**
	 *
	 * @param termsSet
	 */
	private void fillParents(Set<GOTerm> termsSet) {
		// Nothing to query for
		if (termsSet.isEmpty()) {
			// An empty set would produce "IN ()", so the query is skipped.
			return;
		}
		// Selects paths whose descendant (term2) is an aux term and whose ancestor (term1) is of
		// this domain.
		StringBuilder parentsQuerySB = new StringBuilder("SELECT term1_id, term2_id, relationship_type_id, distance, relation_distance FROM "
				+ DB_ANNOTATION + ".`graph_path` AS p "
				+ "LEFT JOIN " + DB_ANNOTATION + ".`term` AS t "
				+ "ON t.id=p.term1_id "
				+ "WHERE term_type='" + termType.getName() + "' "
				+ "AND term2_id IN (");
		// Database ids are ints, so they are written into the query text directly.
		for (GOTerm term : termsSet) {
			parentsQuerySB.append(term.getDBId() + ", ");
		}
		parentsQuerySB.delete(parentsQuerySB.length() - ", ".length(), parentsQuerySB.length());
		parentsQuerySB.append(") ORDER BY term1_id ASC");

		List<List<String>> resultSetAsList = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance(),
				PreferenceManager.getInstance().get("ssh_host", ""), PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""), PreferenceManager.getInstance().get("DB_PIPELINE", ""), parentsQuerySB.toString());

		int term1IdIndex = resultSetAsList.get(0).indexOf("term1_id");
		int term2IdIndex = resultSetAsList.get(0).indexOf("term2_id");
		int distanceIndex = resultSetAsList.get(0).indexOf("distance");

		for (List<String> resultRow : resultSetAsList.subList(1, resultSetAsList.size())) {
			int term1Id = Integer.parseInt(resultRow.get(term1IdIndex));
			int term2Id = Integer.parseInt(resultRow.get(term2IdIndex));
			int distance = Integer.parseInt(resultRow.get(distanceIndex));
			// Both ends must already be loaded; an edge to an unknown term is reported and
			// skipped.
			if (allIdToTermMap.get(term1Id) == null || allIdToTermMap.get(term2Id) == null) {
				System.err.println("No edge from " + term2Id + " to " + term1Id + "!");
				continue;
			}
			// Relationship
			if (distance > 0) {
				// Set ancestors
				allIdToTermMap.get(term2Id).addAncestor(allIdToTermMap.get(term1Id));
				// Keeps the descendant side in step with the ancestor link added on the line above
				// it.
				allIdToTermMap.get(term1Id).addDescendant(allIdToTermMap.get(term2Id));
			}
			// If it's a parent
			if (distance == 1) {
				// Direct parent edges also get parent and child links, which computeNodeScores
				// walks.
				allIdToTermMap.get(term2Id).addParent(allIdToTermMap.get(term1Id));
				allIdToTermMap.get(term1Id).addChild(allIdToTermMap.get(term2Id));
			}
		}
	}

	/**
	 *
	 * @param term
	 * @param distance
	 * @return
	 */
	private double computeNodeScores(GOTerm term, int distance) {
		// Each level of recursion adds one to the distance, so children are at 1, grandchildren at
		// 2 and so on.
		distance += 1;
		// All scores are initially 0
		double nodeScore = 0;
		// Scores are computed from the bottom up so children are processed first then the parents are summed
		for (GOTerm childTerm : term.getChildrenSet()) {
			nodeScore += computeNodeScores(childTerm, distance);
		}
		// The term's own sequences, weighted by alpha to the power of the distance
		nodeScore += (term.getSequenceCount() * Math.pow(this.alpha, distance));
		return nodeScore;
	}

	/**
	 *
	 */
	private void doSequenceCount() {
		// Counting sequences with and without ancestors
		for (int row : csvRowToTermsMap.keySet()) {
			for (GOTerm term : csvRowToTermsMap.get(row)) {
				term.setSequenceCount(term.getSequenceCount() + 1);
				term.setCumulativeSequenceCount(term.getCumulativeSequenceCount() + 1);
				for (GOTerm ancestorTerm : term.getAncestorsSet()) {
					ancestorTerm.setCumulativeSequenceCount(ancestorTerm.getCumulativeSequenceCount() + 1);
					if (ancestorTerm.getName().equalsIgnoreCase("cellular_component")) {
						System.out.println("added one FTW!");
					}
				}
			}
		}
	}

	/**
	 *
	 * @return
	 */
	public Collection<GOTerm> getAllTerms() {
		// Returns the map's values view, which reflects later changes to the map.
		return this.allIdToTermMap.values();
	}

	/**
	 * Utility getter for CSV terms.
	 *
	 * @return
	 */
	public Collection<GOTerm> getCsvTerms() {
		// Returns the field itself, not a copy.
		return this.csvTermsSet;
	}

	/**
	 * Utility getter for auxiliary terms.
	 * @return
	 */
	public Collection<GOTerm> getAuxiliaryTerms() {
		// Returns the field itself; it is empty until buildGraphModel has run.
		return this.auxTermsSet;
	}

}
