/*
 * Represents one GO term read from the pipeline database through PipelineCommanderQueryUtils,
 * using connection settings from PreferenceManager. It also carries graph links and per-term
 * statistics that other code fills in. Loading the class queries the largest go_depth distance
 * into MAX_DEPTH and compiles the patterns. The String constructor uses regexes to decide whether
 * its input is an accession or a name, queries the term table joined with go_depth, and keeps the
 * single row or the single non-obsolete row; the int constructor looks a term up by id. The class
 * does not override equals or hashCode, so hash sets hold terms by identity.
 */
package com.calvetro.csveditor.goAnnotation;

import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GOTerm implements Comparable<GOTerm> {
	/**
	 * Largest go_depth distance read at class load, or 15 when that cell does not parse as an
	 * integer; it is public and not final, so other code can overwrite it.
	 */
	public static int MAX_DEPTH;
	
	/**
	 * The name patterns exclude this character with [^;], so one match never spans two terms of a
	 * cell.
	 */
	public static final String multipleTermSeparator = ";";
	/**
	 * Allows spaces around the colon and captures only the digits, e.g. "GO : 123 " captures
	 * "123".
	 */
	public static final String accessionRegexTemplate = "GO\\s*:\\s*(\\d+)\\s*";
	public static final String nameRegexTemplate = "\\s*([^;]+)\\s*";	
	/**
	 * Used with matches() in the String constructor, so the whole input must fit for it to count
	 * as an accession.
	 */
	private static final Pattern accessionPattern;
	/**
	 * Matches any non-empty text without ';'; the String constructor treats every such input that
	 * is not an accession as a term name.
	 */
	static String termNameRegex;
	private static Pattern termNamePattern;
	/**
	 * The three term domains, each with an underscore name and a display name (getInstance(String)
	 * accepts either), a one-letter code, and patterns for a domain-prefixed accession or name.
	 */
	public static enum GODomain {
		/**
		 * Brackets and the colon are optional in the accession form, so "[C] GO:123" and
		 * "C:GO:123" both match with group 1 "123"; the name form needs the colon, e.g. "C:
		 * nucleus".
		 */
		C ("Cellular component", "cellular_component", 'C',
				"\\s*\\[?C\\]?\\s*:?" + accessionRegexTemplate,
				"\\s*\\[?C\\]?\\s*:" + nameRegexTemplate),
		/**
		 * The constant is M but its code is 'F', so getInstance('F') returns M and
		 * getInstance('M') returns null.
		 */
		M("Molecular function", "molecular_function", 'F',
				"\\s*\\[?F\\]?\\s*:?" + accessionRegexTemplate,
				"\\s*\\[?F\\]?\\s*:" + nameRegexTemplate),
		P("Biological process", "biological_process", 'P',
				"\\s*\\[?P\\]?\\s*:?" + accessionRegexTemplate,
				"\\s*\\[?P\\]?\\s*:" + nameRegexTemplate);
		
		private String prettyName;
		private String name;
		private char code;		
		private String accessionRegex;		
		private String nameRegex;		
		
		GODomain(String prettyName, String name, char code, String accessionRegex, String nameRegex) {
			this.prettyName = prettyName;
			this.name = name;
			this.code = code;			
			this.accessionRegex = accessionRegex;
			this.nameRegex = nameRegex;
		}
		
		/**
		 * Linear scan of the three constants; returns null for a code that none of them has.
		 */
		public static GODomain getInstance(char code) {
			for (GODomain value : values()) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}
		
		/**
		 * Compares without case against both names, so "BIOLOGICAL_PROCESS" and "biological
		 * process" both give P; returns null when nothing matches, including for a null argument.
		 */
		public static GODomain getInstance(String name) {
			for (GODomain value : values()) {
				if (value.name.equalsIgnoreCase(name) || value.prettyName.equalsIgnoreCase(name)) {
					return value;
				}
			}
			return null;
		}
		
		public String getName() {
			return name;
		}
		
		public char getCode() {
			return code;
		}
		
		public String getPrettyName() {
			return prettyName;
		}
		
		public String getAccessionRegex() {
			return accessionRegex;
		}
		
		public String getNameRegex() {
			return nameRegex;
		}
	};
	
	/**
	 * Schema name read from the preferences for each instance and spliced into the lookup queries
	 * as the table prefix.
	 */
	private final String DB_ANNOTATION = PreferenceManager.getInstance().get("DB_PIPELINE", "");
	
	/**
	 * Orders terms by name only, so two different terms with the same name compare as 0.
	 */
	@Override
	public int compareTo(GOTerm o) {
		return this.name.compareTo(o.name);
	}
	
	@Override
	public String toString() {
		// E.g. accession "GO:123", depth 4, obsolete, name "x" gives "GO:123 (4) [OBS]:x"; the
		// depth part is always added.
		StringBuilder sb = new StringBuilder();
		sb.append(accession);
			sb.append(" (" + depth + ")");
		if (obsolete) {
			sb.append(" [OBS]");
		}
		sb.append(":" + name);
		return sb.toString();
	}
	
	static {
		// Runs once when the class is first used, before any instance exists.
		String maxDepthQuery = "SELECT MAX(distance) FROM `go_depth` WHERE 1";
		List<List<String>> maxDepthResultSetAsList = PipelineCommanderQueryUtils.runQuery(
				PreferenceManager.getInstance(), 
				PreferenceManager.getInstance().get("ssh_host", ""),
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""), 
				PreferenceManager.getInstance().get("DB_PIPELINE", ""),
				maxDepthQuery);
		try {
			// Row 0 of a result holds the column names and data starts at row 1, the layout the
			// constructors also read; cell 0 is the single MAX column.
			MAX_DEPTH = Integer.parseInt(maxDepthResultSetAsList.get(1).get(0));
		} catch (NumberFormatException exception) {
			// Only a NumberFormatException leads here, e.g. when the maximum comes back as a
			// non-numeric cell.
			MAX_DEPTH = 15;
		}
		accessionPattern = Pattern.compile(accessionRegexTemplate);		
		termNameRegex = "([^;]+)\\s*";
		termNamePattern = Pattern.compile(termNameRegex);
	}
	
	private int dbId;
	private String name;
	private GODomain termType;
	private String accession;
	private boolean obsolete;
	private int depth;
	/**
	 * Links exist only as far as callers add them; the getters return these same sets, not copies.
	 */
	private Set<GOTerm> parentsSet;
	private Set<GOTerm> childrenSet;
	private Set<GOTerm> ancestorsSet;
	private Set<GOTerm> descendantsSet;
	/**
	 * Set from outside; GraphModelContentProvider filters on the cumulative count and the score,
	 * and GOTermNode shows both in its details text.
	 */
	private int sequenceCount;
	private int cumulativeSequenceCount;
	private double nodeScore;
	
	/**
	 * Stores the given sets as they are, so changes made later through the caller's references
	 * show up in this term.
	 */
	public GOTerm(int dbId, String name, GODomain termType, String accession,
			boolean obsolete, int depth,
			Set<GOTerm> parentsSet, Set<GOTerm> childrenSet, Set<GOTerm> ancestorsSet, Set<GOTerm> descendantsSet,
			int sequenceCount, int cumulativeSequenceCount, double score) {
		this.dbId = dbId;
		this.name = name;
		this.termType = termType;
		this.accession = accession;
		this.obsolete = obsolete;
		this.depth = depth;
		this.parentsSet = parentsSet;
		this.childrenSet = childrenSet;
		this.ancestorsSet = ancestorsSet;
		this.descendantsSet = descendantsSet;
		this.sequenceCount = sequenceCount;
		this.cumulativeSequenceCount = cumulativeSequenceCount;
		this.nodeScore = score;
	}

	public GOTerm(int dbId, String name, GODomain termType, String accession, boolean obsolete,	int depth) {
		this.dbId = dbId;
		this.name = name;
		this.termType = termType;
		this.accession = accession;
		this.obsolete = obsolete;
		this.depth = depth;
		this.parentsSet = new HashSet<GOTerm>();
		this.childrenSet = new HashSet<GOTerm>();
		this.ancestorsSet = new HashSet<GOTerm>();
		this.descendantsSet = new HashSet<GOTerm>();
		this.sequenceCount = 0;
		this.cumulativeSequenceCount = 0;
		this.nodeScore = 0;
	}
	
	/**
	 * Same as the six-argument form but leaves depth at 0, and GraphModelContentProvider never
	 * shows a term at depth 0.
	 */
	public GOTerm(int dbId, String name, GODomain termType, String accession, boolean obsolete)	 {
		this.dbId = dbId;
		this.name = name;
		this.termType = termType;
		this.accession = accession;
		this.obsolete = obsolete;
		this.parentsSet = new HashSet<GOTerm>();
		this.childrenSet = new HashSet<GOTerm>();
		this.ancestorsSet = new HashSet<GOTerm>();
		this.descendantsSet = new HashSet<GOTerm>();
		this.sequenceCount = 0;
		this.cumulativeSequenceCount = 0;
		this.nodeScore = 0;
	}
	
	/**
	 * Tries the accession pattern first and the name pattern second. For an accession, the captured
	 * digits are bound as "GO:" plus digits, so surrounding spaces do not reach the query.
	 */
	public GOTerm(String nameOrAccessionString) {
		// dbId stays -1 only until a row is chosen; every path that chooses none throws.
		this.dbId = -1;
		this.childrenSet = new HashSet<GOTerm>();
		this.parentsSet = new HashSet<GOTerm>();
		this.ancestorsSet = new HashSet<GOTerm>();
		this.descendantsSet = new HashSet<GOTerm>();
		this.sequenceCount = 0;
		this.cumulativeSequenceCount = 0;
		this.nodeScore = 0;
		
		// The LEFT JOIN keeps terms that have no go_depth row; their distance cell goes through
		// parseDepth, which yields 0 for anything non-numeric.
		String accessionQuery = "SELECT t.id, t.name, t.term_type, t.acc, t.is_obsolete, d.distance FROM " + DB_ANNOTATION + ".`term` " +
				"AS t LEFT JOIN " + DB_ANNOTATION + ".`go_depth` AS d ON t.acc=d.acc WHERE t.acc = ?";
		String nameQuery = "SELECT t.id, t.name, t.term_type, t.acc, t.is_obsolete, d.distance FROM " + DB_ANNOTATION + ".`term` " +
				"AS t LEFT JOIN " + DB_ANNOTATION + ".`go_depth` AS d ON t.acc=d.acc WHERE t.name = ?";
		
		Matcher accessionMatcher = accessionPattern.matcher(nameOrAccessionString);
		Matcher termNameMatcher = termNamePattern.matcher(nameOrAccessionString);
		
		List<List<String>> resultSetAsList = null;
		
		// matches() needs the whole string to fit, so "GO:123 extra" is not an accession and falls
		// through to the name branch.
		if (accessionMatcher.matches()) {
			String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(
					accessionQuery, new String[] {"GO:" + accessionMatcher.group(1)}, new String[] {"s"});			
			resultSetAsList = PipelineCommanderQueryUtils.runQuery(
					PreferenceManager.getInstance(), 
					PreferenceManager.getInstance().get("ssh_host", ""),
					PreferenceManager.getInstance().get("ssh_user", ""),
					PreferenceManager.getInstance().get("ssh_password", ""), 
					PreferenceManager.getInstance().get("DB_PIPELINE", ""), 
					preparedQuery);
		} else if (termNameMatcher.matches()) {
			// The whole original string is bound, not a regex group, so leading or trailing spaces
			// become part of the name compared in the query.
			String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(
					nameQuery, new String[] {nameOrAccessionString}, new String[] {"s"});			
			resultSetAsList = PipelineCommanderQueryUtils.runQuery(
					PreferenceManager.getInstance(), 
					PreferenceManager.getInstance().get("ssh_host", ""),
					PreferenceManager.getInstance().get("ssh_user", ""),
					PreferenceManager.getInstance().get("ssh_password", ""), 
					PreferenceManager.getInstance().get("DB_PIPELINE", ""), 
					preparedQuery);
		}
		
		List<Integer> idsList = new ArrayList<Integer>(3);
		List<String> namesList = new ArrayList<String>(3);
		List<GODomain> typesList = new ArrayList<GODomain>(3);
		List<String> accessionsList = new ArrayList<String>(3);
		List<Boolean> obsoletesList = new ArrayList<Boolean>(3);
		List<Integer> depthsList = new ArrayList<Integer>(3);
		
		// Columns are looked up by name in header row 0, so these indices do not depend on the
		// SELECT order.
		final int idIndex = resultSetAsList.get(0).indexOf("id");
		final int nameIndex = resultSetAsList.get(0).indexOf("name");
		final int termTypeIndex = resultSetAsList.get(0).indexOf("term_type");
		final int accIndex = resultSetAsList.get(0).indexOf("acc");
		final int isObsoleteIndex = resultSetAsList.get(0).indexOf("is_obsolete");
		final int depthIndex = resultSetAsList.get(0).indexOf("distance");
			
		// The name query can return several rows when more than one term shares a name.
		for (List<String> resultRow : resultSetAsList.subList(1, resultSetAsList.size())) {
			idsList.add(Integer.parseInt(resultRow.get(idIndex)));
			namesList.add(resultRow.get(nameIndex));
			// A term_type that matches no domain leaves termType null rather than raising an
			// error.
			typesList.add(GODomain.getInstance(resultRow.get(termTypeIndex)));			 
			accessionsList.add(resultRow.get(accIndex));
			// An is_obsolete of "1" means obsolete, any other integer means current, and a
			// non-integer throws NumberFormatException.
			obsoletesList.add(Integer.parseInt(resultRow.get(isObsoleteIndex)) == 1);
			depthsList.add(parseDepth(resultRow.get(depthIndex)));
		}
				
		// A single row is taken as it is, even when that term is obsolete.
		if (idsList.size() == 1) {			
			this.dbId = idsList.get(0);
			this.name = namesList.get(0);
			this.termType = typesList.get(0);
			this.accession = accessionsList.get(0);
			this.obsolete = obsoletesList.get(0);
			this.depth = depthsList.get(0);
		} else if (idsList.size() > 1) {
			// E.g. obsolete flags 1, 1, 0 give a count of 1 and keep the third row; flags 0, 0, 1
			// give 2 and throw, and all-obsolete gives 0 and also throws.
			int nonObsoletesCount = 0;
			for (Boolean b : obsoletesList) {
				if (!b) {
					nonObsoletesCount ++;
				}
			}
			if (nonObsoletesCount == 1) {
				// There must be only one non-obsolete term
				for (int i = 0; i < obsoletesList.size(); i++) {
					if (!obsoletesList.get(i)) {
						this.dbId = idsList.get(i);
						this.name = namesList.get(i);
						this.termType = typesList.get(i);
						this.accession = accessionsList.get(i);
						this.obsolete = obsoletesList.get(i);
						this.depth = depthsList.get(i);
						break;
					}
				}
			} else {
				throw new RuntimeException("More than one non-obsolete GO term '" + nameOrAccessionString + "'");
			}			
		} else {
			// No data rows came back for either lookup.
			throw new RuntimeException("Term '" + nameOrAccessionString + "' not found");
		}
	}
	
	/**
	 * Looks a term up by its id column, with the same query shape and header handling as the
	 * String constructor.
	 */
	public GOTerm(int id) {
		this.dbId = -1;
		this.childrenSet = new HashSet<GOTerm>();
		this.parentsSet = new HashSet<GOTerm>();
		this.ancestorsSet = new HashSet<GOTerm>();
		this.descendantsSet = new HashSet<GOTerm>();
		this.sequenceCount = 0;
		this.cumulativeSequenceCount = 0;
		this.nodeScore = 0;
		
		String idQuery = "SELECT t.id, t.name, t.term_type, t.acc, t.is_obsolete, d.distance FROM " + DB_ANNOTATION + ".`term` " +
				"AS t LEFT JOIN " + DB_ANNOTATION + ".`go_depth` AS d ON t.acc = d.acc WHERE t.id = ?";
		
		String preparedQuery = PipelineCommanderQueryUtils.prepareQuery(
				idQuery, new String[] {Integer.toString(id)}, new String[] {"i"});			
		List<List<String>> resultSetAsList = PipelineCommanderQueryUtils.runQuery(
				PreferenceManager.getInstance(), 
				PreferenceManager.getInstance().get("ssh_host", ""),
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""), 
				PreferenceManager.getInstance().get("DB_PIPELINE", ""), 
				preparedQuery);
		
		final int idIndex = resultSetAsList.get(0).indexOf("id");
		final int nameIndex = resultSetAsList.get(0).indexOf("name");
		final int termTypeIndex = resultSetAsList.get(0).indexOf("term_type");
		final int accIndex = resultSetAsList.get(0).indexOf("acc");
		final int isObsoleteIndex = resultSetAsList.get(0).indexOf("is_obsolete");
		final int depthIndex = resultSetAsList.get(0).indexOf("distance");
		
		// Size 2 means a header plus exactly one row; zero or several data rows both end in the
		// exception below.
		if (resultSetAsList.size() == 2) {
			this.dbId = Integer.parseInt(resultSetAsList.get(1).get(idIndex));
			this.name = resultSetAsList.get(1).get(nameIndex);
			this.termType = GODomain.getInstance(resultSetAsList.get(1).get(termTypeIndex));
			this.accession = resultSetAsList.get(1).get(accIndex);
			this.obsolete = Integer.parseInt(resultSetAsList.get(1).get(isObsoleteIndex)) == 1;
			this.depth = parseDepth(resultSetAsList.get(1).get(depthIndex));
		} else {
			throw new RuntimeException("Id " + id + " not found");
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well, so a missing or non-numeric
	 * distance gives depth 0.
	 */
	private static int parseDepth(String distance) {
		try {
			return Integer.parseInt(distance);
		} catch (NumberFormatException exception) {
			return 0;
		}
	}

	public GODomain getTermType() {
		return this.termType;
	}

	public String getAccession() {
		return this.accession;
	}

	public String getName() {
		return this.name;
	}

	public int getDepth() {
		return this.depth;
	}
	
	public int getDBId() {
		return this.dbId;
	}
	
	public boolean isObsolete() {
		return this.obsolete;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * Each add method changes only this term's set and does not create the matching link on the
	 * other term, so callers add both directions when they need them.
	 */
	public void addChild(GOTerm term) {
		this.childrenSet.add(term);
	}
	
	public void addParent(GOTerm term) {
		this.parentsSet.add(term);
	}
	
	public Set<GOTerm> getChildrenSet() {
		return this.childrenSet;
	}

	public Set<GOTerm> getParentsSet() {
		return this.parentsSet;
	}

	public void addDescendant(GOTerm term) {
		this.descendantsSet.add(term);
	}
	
	public void addAncestor(GOTerm term) {
		this.ancestorsSet.add(term);		
	}
	
	public Set<GOTerm> getAncestorsSet() {
		return this.ancestorsSet;
	}
	
	public Set<GOTerm> getDescendantsSet() {
		return this.descendantsSet;
	}

	/**
	 * No range check here; GraphModelContentProvider compares this value against its threshold.
	 */
	public void setNodeScore(double nodeScore) {
		this.nodeScore = nodeScore;
	}

	public void setSequenceCount(int sequenceCount) {
		this.sequenceCount = sequenceCount;
	}

	public void setCumulativeSequenceCount(int cumulativeSequenceCount) {
		this.cumulativeSequenceCount = cumulativeSequenceCount;
	}
	
	public int getCumulativeSequenceCount() {
		return this.cumulativeSequenceCount;
	}

	public double getNodeScore() {
		return this.nodeScore;
	}

	public int getSequenceCount() {
		return this.sequenceCount;
	}
	
}
