/*
 * Looks up Gene Ontology annotations, EC numbers and InterPro entries in a MySQL database for each
 * row of a CSVEditor table, and writes the results back into cells of those rows. The constructor
 * opens one JDBC connection from preference values and prepares shared statements, and
 * reconectToSQL rebuilds both when a validity check fails. searchGo walks the rows and turns the
 * key cell into a UniProt accession (through mapGItoUniprot for GI numbers). It loads one
 * GoAnnotation per row with getGOsAnnotByUniprot, then hands it to addGo, addEnzymeCodes and
 * addInterpro, which fill or append cells and record touched rows for getAffectedRows. Methods
 * share the prepared statements and the rs field, so a later call replaces the result set of an
 * earlier one.
 */
package com.calvetro.csveditor.model.taxonomy.GO;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.PreferenceManager;
import com.mysql.jdbc.PreparedStatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

public class GOSearch {

	public static final int FILE_NOT_FOUND = -1;
	/**
	 * Indexed by the columnType argument of searchGo: 0 means the key column holds GI numbers, 1
	 * means it holds UniProt accessions.
	 */
	public static final String[] COLTYPE = { "GI", "UniProt" };
	/**
	 * searchGo compares each requested output name with these entries, ignoring case, and the
	 * position of each entry decides which flag it sets, so reordering this array changes which
	 * output is produced.
	 */
	public static final String[] COLTYPERESULT = { "GI", "GO", "Uniprot", "EC", "GO terms", "InterProScan",
			"UniprotKB_ID", "EntrezGene", "RefSeq", "EMBL_GenBank_DDBJ", "EMBL_protein_id", "NCBI_taxonomy" };
	public final static String[] COLANNOTRESULT = { "seqName", "GI", "Similarity", "Hsp/Hit", "Hsp/Query", "evalue",
			"annotID", "GO", "Evidence", "EvidenceDb", "GOScore" };

	private Connection connection;
	/**
	 * All of these are prepared on the single connection in both the constructor and
	 * reconectToSQL, so a new statement must be added in both places to survive a reconnect.
	 */
	private com.mysql.jdbc.PreparedStatement stmGoByGi;
	private com.mysql.jdbc.PreparedStatement stmFunctionByGo;
	private com.mysql.jdbc.PreparedStatement stmCategoryByGo;
	private com.mysql.jdbc.PreparedStatement stmGoByFunction;
	private com.mysql.jdbc.PreparedStatement stmGoByGinew;
	private PreparedStatement stmMapGiToUniprotnew;
	private PreparedStatement stmGoByUniprotnew;
	private PreparedStatement stmGOByUniprotEvid;
	private PreparedStatement stmSpecieDescByNCBITaxa;

	/**
	 * Written into cells and returned by lookups whenever nothing is found or a column is blank;
	 * most checks compare against it with equals.
	 */
	private final String NULLSTRING = "--UD--";
	/**
	 * Zero-based row counters of rows that got a GO, EC or InterPro cell; searchGo replaces it at
	 * the start of every search.
	 */
	private HashSet<Integer> rowsAffected = new HashSet<Integer>();
	/**
	 * Shared result set used by the EC, InterPro and term-formatting methods; methods that declare
	 * a local rs do not touch this one.
	 */
	private ResultSet rs;
	/**
	 * Only gates part of the console output; several prints and stack traces below run regardless
	 * of this flag.
	 */
	private Boolean ifDebug = false;
	/**
	 * Set by mapGItoUniprot and getTaxaDescriptionByTaxaId to the number of rows their last query
	 * returned.
	 */
	public Integer nRecords = 0;
	/**
	 * Built during field initialisation, which runs before the constructor body, so the preference
	 * values are read once per instance and a reconnect reuses them.
	 */
	public String dbServer = "jdbc:mysql://" + PreferenceManager.getInstance().get("ssh_host", "") + "/"
			+ PreferenceManager.getInstance().get("DB_PIPELINE", "");
	public String dbUser = PreferenceManager.getInstance().get("DB_USER", "");	
	public String dbPass = PreferenceManager.getInstance().get("DB_PASS", "");

	private double iniTime = System.currentTimeMillis();
	/**
	 * Rebuilt by each searchGo; addGo appends one list per GO term of each row.
	 */
	private ArrayList<ArrayList<String>> outPutAnnnotation = null;
	private ArrayList<String> seqAnnnotation = null;

	/**
	 * Both lists are replaced by every getGOsAnnotByUniprot call and describe only the last
	 * accession looked up.
	 */
	private ArrayList<String[]> EvCodes = null;
	private ArrayList<String> GOsmap = null;
	/**
	 * Rounds scores to at most two decimals, e.g. 0.0072 becomes "0.01".
	 */
	private DecimalFormat df = new DecimalFormat("#.##");

	private CSVEditor csvEditor;

	/**
	 * Field initialisers have already read the connection settings when this body runs; a failed
	 * connection is only printed, not rethrown.
	 */
	public GOSearch(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		
		try {
			DriverManager.registerDriver(new com.mysql.jdbc.Driver());
			connection = DriverManager.getConnection(dbServer,dbUser, dbPass);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each query binds its argument to LIKE, so '%' or '_' inside a looked-up value act as
		// wildcards rather than literal characters.
		try {
			stmGoByGi = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT DISTINCT go FROM gogi WHERE gi LIKE ?");
			stmFunctionByGo = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT term FROM gofunction WHERE go LIKE ?");
			stmCategoryByGo = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT function FROM gofunction WHERE go LIKE ?");
			stmGoByFunction = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT go FROM gofunction WHERE term LIKE ?");
			stmMapGiToUniprotnew = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT DISTINCT uniprot FROM gi2uniprot WHERE gi LIKE ?");
			stmGoByUniprotnew = (com.mysql.jdbc.PreparedStatement) (connection).prepareStatement(
					"SELECT  *  FROM idmapping WHERE idmapping.uniprotkb_accession LIKE ?");
			stmGOByUniprotEvid = (com.mysql.jdbc.PreparedStatement) (connection).prepareStatement(
					"SELECT  *  FROM goa_uniprot WHERE UniprotKB LIKE ?");
			stmSpecieDescByNCBITaxa = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT  genus, species  FROM species WHERE ncbi_taxa_id LIKE ?");
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Statements belong to the connection that prepared them, so after closing the old connection
	 * every shared statement must be prepared again on the new one.
	 */
	private void reconectToSQL() {
		try {
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			DriverManager.registerDriver(new com.mysql.jdbc.Driver());
			connection = DriverManager.getConnection(dbServer, dbUser, dbPass);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stmGoByGi = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT DISTINCT go FROM gogi WHERE gi LIKE ?");
			stmFunctionByGo = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT term FROM gofunction WHERE go LIKE ?");
			stmCategoryByGo = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT function FROM gofunction WHERE go LIKE ?");
			stmGoByFunction = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT go FROM gofunction WHERE term LIKE ?");
			stmMapGiToUniprotnew = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT DISTINCT uniprot FROM gi2uniprot WHERE gi LIKE ?");
			stmGoByUniprotnew = (com.mysql.jdbc.PreparedStatement) (connection).prepareStatement(
					"SELECT  *  FROM idmapping WHERE idmapping.uniprotkb_accession LIKE ?");
			stmGOByUniprotEvid = (com.mysql.jdbc.PreparedStatement) (connection).prepareStatement(
					"SELECT  *  FROM goa_uniprot WHERE UniprotKB LIKE ?");
			stmSpecieDescByNCBITaxa = (com.mysql.jdbc.PreparedStatement) (connection)
					.prepareStatement("SELECT  genus, species  FROM species WHERE ncbi_taxa_id LIKE ?");
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the number of rows processed; on cancellation it returns the rows finished so far.
	 */
	public int searchGo(int column, int columnType, String[] outputColumns, IProgressMonitor monitor) {
		rowsAffected = new HashSet<Integer>();

		// Total work equals the row count, and each processed row reports one unit through
		// worked(1).
		if (monitor != null)
			monitor.beginTask("Gene Ontology search", ((ArrayList<ArrayList<String>>) csvEditor.getModel()).size());

		System.out.println("Searching by:" + COLTYPE[columnType]);

		boolean showGO = false;
		boolean showGI = false;
		boolean showUniprot = false;
		boolean showEC = false;
		boolean showDescGO = false;
		boolean showDescEC = false;
		boolean showIpr = false;
		boolean showUniprotKB_ID = false;
		boolean showEntrezGene = false;
		boolean showRefSeq = false;
		boolean showEMBL_GenBank_DDBJ = false;
		boolean showEMBL_protein_id = false;
		boolean showNCBI_taxonomy = false;

		// The add helpers treat -1 as a missing column and append a new cell to the row instead of
		// replacing one.
		int goColumnIndex = csvEditor.getColumnIndexForName("GO");
		int ecColumnIndex = csvEditor.getColumnIndexForName("EC");
		int interproColumnIndex = csvEditor.getColumnIndexForName("InterProScan");
		
		// Matching ignores case, e.g. an output name "go terms" turns on the descriptions inside
		// the GO cell.
		for (String s : outputColumns) {

			if (s.equalsIgnoreCase(COLTYPERESULT[0]))
				showGI = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[1]))
				showGO = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[2]))
				showUniprot = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[3]))
				showEC = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[4]))
				showDescGO = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[5]))
				showIpr = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[6]))
				showUniprotKB_ID = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[7]))
				showEntrezGene = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[8]))
				showRefSeq = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[9]))
				showEMBL_GenBank_DDBJ = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[10]))
				showEMBL_protein_id = true;
			if (s.equalsIgnoreCase(COLTYPERESULT[11]))
				showNCBI_taxonomy = true;

		}

		outPutAnnnotation = new ArrayList<ArrayList<String>>();

		int counter = 0;
		for (ArrayList<String> l : ((ArrayList<ArrayList<String>>) csvEditor.getModel())) {

			System.out.println("Contador: " + counter);

			// Checked before each row, so cancelling while the third row is processed still
			// finishes it and returns 3 at the next check.
			if ((monitor != null) && (monitor.isCanceled())) {
				monitor.done();
				return counter;
			}

			if (monitor != null)
				monitor.subTask(l.get(column));
			try {
				// The JDBC isValid timeout is in seconds; a failed check rebuilds the connection
				// and all shared statements before this row's queries.
				if (!connection.isValid(100)) { // Check the validity of
												// connection.
					reconectToSQL();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			String uniprot = null;
			String localGI = null;
			// GI keys are prefixed with 'g' before the gi2uniprot lookup, e.g. a cell "12345" is
			// queried as "g12345".
			if (columnType == 0) {
				localGI = l.get(column).trim();
				uniprot = mapGItoUniprot('g' + l.get(column));
			}
			// The UniProt cell is used exactly as stored, without trimming.
			if (columnType == 1) {
				uniprot = l.get(column);
			}

			// One annotation lookup per row is shared by the GO and EC steps, so their cells come
			// from the same GO list.
			GoAnnotation goa = getGOsAnnotByUniprot(uniprot);

			if (showGO)
				addGo(column, l, goColumnIndex, counter, goa, showDescGO);

			if (showEC) {
				addEnzymeCodes(l,goa,counter,ecColumnIndex);
			}

			// Passing false writes only InterPro identifiers, without descriptions.
			if (showIpr) {
				addInterpro(l,uniprot,counter,interproColumnIndex,false);
			}

			if (monitor != null)
				monitor.worked(1);
			counter++;
		}

		if (monitor != null)
			monitor.done();

		return counter;
	}

	// Get an array with affected rows after search
	public int[] getAffectedRows() {
		// Order follows HashSet iteration, so the indexes are not necessarily sorted.
		int aff[] = new int[rowsAffected.size()];
		Iterator it = rowsAffected.iterator();
		int counter = 0;
		while (it.hasNext())
			aff[counter++] = (Integer) it.next();
		return aff;
	}

	/**
	 * Returns an array parallel to GOs holding the first ec2go ecid for each term, or NULLSTRING
	 * when no row matches or ecid is null; if a query throws, the remaining entries stay null.
	 */
	public String[] getECsByGOs(String[] GOs, int EClevel) {
		String ECid = NULLSTRING;
		Integer nRecords = 0;
		String[] retCode = new String[GOs.length];
		try {

			for (int i = 0; i < GOs.length; i++) {
				PreparedStatement s = (PreparedStatement) connection.prepareStatement(
						"SELECT " + "ec2go.ecid, ec2go.ec_desc, ec2go.go FROM ec2go" + " WHERE " + "ec2go.go LIKE ?");
				s.setString(1, GOs[i]);
				rs = s.executeQuery();
				if (ifDebug)
					System.out.println("************* EC mapping ***********");
				if (rs.first()) // Only takes the first record as valid...
				{
					ECid = rs.getString("ecid");
				} else
					ECid = NULLSTRING;

				nRecords = rs.getRow();
				if (ECid == null)
					ECid = NULLSTRING;
				retCode[i] = ECid;
				rs.close();
				s.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}

	public String getECcodeFromGOterm(String GOCode, int EClevel) {
		String ECid = "";
		String retCode = "";
		Integer nRecords = 0;
		try {
			PreparedStatement s = (PreparedStatement) connection.prepareStatement(
					"SELECT " + "ec2go.ecid, ec2go.ec_desc, ec2go.go FROM ec2go" + " WHERE " + "ec2go.go LIKE ?");
			s.setString(1, GOCode);
			rs = s.executeQuery();
			if (ifDebug)
				System.out.println("************* EC mapping ***********");
			if (rs.first()) // Only takes the first record as valid...
			{
				ECid = rs.getString("ecid");
			} else
				ECid = "";

			if (rs.wasNull())
				ECid = "";

			nRecords = rs.getFetchSize();
			if (countOccurrences(ECid, '.') >= EClevel - 1) {
				ECid = NULLSTRING;
			} else {
				retCode = ECid;
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}

	private int countOccurrences(String cadena, char caracter) {
		int count = 0;
		for (int i = 0; i < cadena.length(); i++) {
			if (cadena.charAt(i) == caracter)
				count += 1;
		}
		return count;
	}

	/**
	 * Builds one "[CATEGORY] goId function;" entry per GO linked to the GI, with the category
	 * upper-cased, and trims the final string.
	 */
	private String getGoByGi(String gi) {

		StringBuilder sbuilder = new StringBuilder();
		try {
			stmGoByGi.setString(1, gi);
			ResultSet rs = stmGoByGi.executeQuery();

			while (rs.next()) {

				String category = getCategoryByGo(rs.getString(1));
				if (!category.isEmpty())
					sbuilder.append("[" + category + "] ");
				sbuilder.append(rs.getString(1));
				String function = getFunctionByGo(rs.getString(1));

				if (!function.isEmpty())
					sbuilder.append(" " + getFunctionByGo(rs.getString(1)));
	
				sbuilder.append(";");
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return sbuilder.toString().trim();
	}

	/**
	 * Returns the term of the first gofunction row for the GO identifier, or null when there is
	 * none.
	 */
	private String getFunctionByGo(String go) {
		try {
			stmFunctionByGo.setString(1, go);
			ResultSet rs = stmFunctionByGo.executeQuery();

			if (rs.next()) {
				return rs.getString(1);
			}

			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps the GI (with the 'g' prefix gi2uniprot expects) to an accession, then returns that
	 * accession's GO list from idmapping.
	 */
	private String[] getGoByGiNew(String gi) {
		
		String strUniprotID = "";
		String GOs[] = null;
		strUniprotID = mapGItoUniprot('g' + gi);
		if (ifDebug)
			System.out.println("Mapped Uni..." + strUniprotID);

		GOs = getGOsByUniprot(strUniprotID);

		return GOs;
	}

	/**
	 * Returns the function column of the first matching row upper-cased, or null when no row
	 * matches.
	 */
	private String getCategoryByGo(String go) {
		try {
			stmCategoryByGo.setString(1, go);
			ResultSet rs = stmCategoryByGo.executeQuery();

			if (rs.next()) {
				return rs.getString(1).toUpperCase();
			}

			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns one row per GO: identifier, term name, aspect tag, EC id and EC description, with
	 * "-" where no term row exists. The LEFT OUTER JOIN keeps terms without an EC link, so EC
	 * fields can be null.
	 */
	public String[][] getFullECsByGOs(String GOs[], int EClevel) {

		Integer nRecords = 0;
		String[][] retCode = new String[GOs.length][5];

		try {

			for (int i = 0; i < GOs.length; i++) {
				String ECid = "-";
				String ECDesc = "-";
				String GODesc = "-";
				String GOtype = "-";

				PreparedStatement s = (PreparedStatement) connection.prepareStatement(
						"SELECT term.term_type, term.name, term.id, term.acc,"
								+ " term.is_obsolete, ec2go.ecid, ec2go.ec_desc FROM term "
								+ " LEFT OUTER JOIN ec2go ON (term.acc=ec2go.go) WHERE "
								+ " (term.acc LIKE ?)");
				s.setString(1, GOs[i]);
				rs = s.executeQuery();
				if (ifDebug)
					System.out.println("************* EC mapping ***********");
				if (rs.first()) // Only takes the first record as valid...
				{
					ECid = rs.getString("ecid");
					ECDesc = rs.getString("ec_desc");
					GODesc = rs.getString("name");
					GOtype = rs.getString("term_type");
					
					// Known term types become one-letter tags; any other value is kept as read.
					if (GOtype.equals("biological_process")){
						GOtype = "[P]";
					}
					if (GOtype.equals("cellular_component")){
						GOtype = "[C]";
					}
					if (GOtype.equals("molecular_function")){
						GOtype = "[F]";
					}

					if (ECid != null && countOccurrences(ECid, '.') <= EClevel)
						// Out of limits of level..
						ECid = "";
				}

				nRecords = rs.getFetchSize();

				retCode[i][0] = GOs[i];
				retCode[i][1] = GODesc;
				retCode[i][2] = GOtype;
				retCode[i][3] = ECid;
				retCode[i][4] = ECDesc;
				rs.close();
				s.close();
			}

			System.out.println(Arrays.deepToString(retCode));
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}

	/**
	 * Returns one [uniprot, interpro, interdesc, fam] array per distinct protein2ipr row for the
	 * accession; the list is empty when nothing matches or the query fails.
	 */
	public ArrayList<String[]> getInterproByUniprot(String uniprot) {
		ArrayList<String[]> retCode = new ArrayList<String[]>();

		try {

			Integer nRecords = 0;
			Integer recCount = 0;
			String uniprotCode = "-";
			String interproCode = "-";
			String interDesc = "-";
			String proteinFam = "-";

			PreparedStatement s = (PreparedStatement) connection.prepareStatement(
					"SELECT DISTINCT  uniprot, interpro, interdesc, fam"
					+ " FROM protein2ipr  WHERE  (uniprot LIKE ?)");
			s.setString(1, uniprot);
			rs = s.executeQuery();

			if (ifDebug)
				System.out.println("************* Interpro mapping ***********");
			// The fetch size read here feeds only the debug messages below; the list size is what
			// callers use.
			if (rs.first()) {
				nRecords = rs.getFetchSize();
			}
			// Rewind so the loop below also reads the first row
			rs.beforeFirst();

			if (ifDebug)
				System.out.println("Total records fetched: " + nRecords);

			if (ifDebug)
				System.out.println("*********** END ***********");
			if (nRecords == 0) {
				if (ifDebug)
					System.out.println("*********** Empty query ***********");
			} else {
				if (ifDebug)
					System.out.println("Total records fetched: " + nRecords);
			}

			while (rs.next()) {
				if (ifDebug)
					System.out.println("Total records fetched: " + nRecords);
				String[] retCodes = new String[4];

				uniprotCode = rs.getString("uniprot");
				interproCode = rs.getString("interpro");
				interDesc = rs.getString("interdesc");
				proteinFam = rs.getString("fam");
				retCodes[0] = uniprotCode;
				retCodes[1] = interproCode;
				retCodes[2] = interDesc;
				retCodes[3] = proteinFam;
				recCount++;

				retCode.add(retCodes);
				System.out.println(Arrays.deepToString(retCodes));

			}

			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		retCode.trimToSize();
		return retCode;
	}

	/**
	 * The name is cut before the last '[' or '(' because the first group is greedy, e.g. "kinase
	 * activity [x]" is queried as "kinase activity " with its trailing space.
	 */
	private String getGoByFunction(String function) {
		try {
			Pattern pattern = Pattern.compile("(.+)(\\[|\\()");
			Matcher matcher = pattern.matcher(function);

			if (matcher.find()) {
				System.out.println("function: " + matcher.group(1));
				stmGoByFunction.setString(1, matcher.group(1));
			} else if (function.indexOf("|") != -1) {
				String[] f = function.split("\\|");
				System.out.println("f: " + f[1]);
				stmGoByFunction.setString(1, f[1]);
			} else {
				stmGoByFunction.setString(1, function);
			}

			ResultSet rs = stmGoByFunction.executeQuery();

			// Returns the first matching GO upper-cased, or null when no row matches.
			if (rs.next()) {
				return (rs.getString(1) != null ? rs.getString(1).toUpperCase() : rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Splits the GO column of each idmapping row on ';'; when several rows match, the array from
	 * the last row is returned, and null when none match.
	 */
	public String[] getGOsByUniprot(String Uniprot) {
		String[] temp = null;
		double iniTime = System.currentTimeMillis();

		try {
			stmGoByUniprotnew.setString(1, Uniprot);
			ResultSet rs = stmGoByUniprotnew.executeQuery();

			if (ifDebug)
				System.out.println("** Uniprot query ********************");
			if (rs.wasNull() & ifDebug)
				System.out.println("*********** Empty query ***********");
			while (rs.next()) {

				String strGOtmp = rs.getString("GO");

				System.out.println(rs.getString("NCBI_GI_number") + "|" + strGOtmp);

				temp = strGOtmp.split(";");

			}
			if (ifDebug) {
				System.out.println("**** Iteration over GOs array");
				if (temp != null)
					for (int i = 0; i < temp.length; i++)
						System.out.println("GO element: " + i + " " + temp[i]);
				double endTime = System.currentTimeMillis();
				System.out.println("Elapsed time: " + (endTime - iniTime) / 1000 + " s");
				System.out.println("*********** END ***********");
			}

			rs.close();
			return temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}

	// New variant of getGOsByUniprot
	public GoAnnotation getGOsAnnotByUniprot(String Uniprot) {
		// Works in two stages: idmapping supplies the cross-reference identifiers and a GO list,
		// then goa_uniprot evidence rows, when present, replace the GO list with evidence-backed
		// terms.
		GoAnnotation goa = new GoAnnotation();
		// Slots 0 to 6 hold GO list, UniprotKB_ID, EntrezGene, RefSeq, EMBL_GenBank_DDBJ,
		// EMBL_protein_id and NCBI_taxonomy; slots 7 to 9 hold the evidence, aspect and
		// assigned-by lists, which are kept parallel to slot 0.
		String[] temp = new String[10];
		try {

			stmGoByUniprotnew.setString(1, Uniprot);
			ResultSet rs = stmGoByUniprotnew.executeQuery();

			if (ifDebug)
				System.out.println("** Uniprot query ********************");
			if (rs.wasNull() & ifDebug)
				System.out.println("*********** Empty query ***********");
			// Each row overwrites all slots, so with several idmapping rows the last one wins;
			// blank or null fields become NULLSTRING.
			while (rs.next()) {

				String strGOtmp = rs.getString("GO");
				String strUniprotKB_IDtmp = rs.getString("UniprotKB_ID");
				String strEntrezGenetmp = rs.getString("EntrezGene");
				String strRefSeqtmp = rs.getString("RefSeq");
				String strEMBL_GenBank_DDBJtmp = rs.getString("EMBL_GenBank_DDBJ");
				String strEMBL_protein_idtmp = rs.getString("EMBL_protein_id");
				String strNCBI_taxonomytmp = rs.getString("NCBI_taxonomy");

				System.out.println(rs.getString("NCBI_GI_number") + "|" + strGOtmp);

				if (strGOtmp == null || strGOtmp.trim().equals(""))
					strGOtmp = NULLSTRING;
				if (strUniprotKB_IDtmp == null || strUniprotKB_IDtmp.trim().equals(""))
					strUniprotKB_IDtmp = NULLSTRING;
				if (strEntrezGenetmp == null || strEntrezGenetmp.trim().equals(""))
					strEntrezGenetmp = NULLSTRING;
				if (strRefSeqtmp == null || strRefSeqtmp.trim().equals(""))
					strRefSeqtmp = NULLSTRING;
				if (strEMBL_GenBank_DDBJtmp == null || strEMBL_GenBank_DDBJtmp.trim().equals(""))
					strEMBL_GenBank_DDBJtmp = NULLSTRING;
				if (strEMBL_protein_idtmp == null || strEMBL_protein_idtmp.trim().equals(""))
					strEMBL_protein_idtmp = NULLSTRING;
				if (strNCBI_taxonomytmp == null || strNCBI_taxonomytmp.trim().equals(""))
					strNCBI_taxonomytmp = NULLSTRING;

				temp[0] = strGOtmp;
				temp[1] = strUniprotKB_IDtmp;
				temp[2] = strEntrezGenetmp;
				temp[3] = strRefSeqtmp;
				temp[4] = strEMBL_GenBank_DDBJtmp;
				temp[5] = strEMBL_protein_idtmp;
				temp[6] = strNCBI_taxonomytmp;
				temp[7] = "";
				temp[8] = "";
				temp[9] = "";
			}
			rs.close();
			rs = null;
			stmGOByUniprotEvid.setString(1, Uniprot);
			ResultSet rse = stmGOByUniprotEvid.executeQuery();

			if (ifDebug)
				System.out.println("**Search Evidences ********************");

			if (rse.getFetchSize() == 0)
				System.out.println("*********** Empty query ***********");

			EvCodes = new ArrayList<String[]>();
			GOsmap = new ArrayList<String>();
			// Each evidence row contributes one GO together with its evidence code, aspect and
			// assigning source.
			while (rse.next()) {
				String[] tempEv = new String[7];
				GOsmap.add(rse.getString("GO_ID"));
				tempEv[0] = rse.getString("GO_ID").trim();
				tempEv[1] = rse.getString("gene_Symbol").trim();
				tempEv[2] = rse.getString("Evidence").trim();
				tempEv[3] = rse.getString("Aspect").trim();
				tempEv[4] = rse.getString("Taxon_ID").trim();
				tempEv[5] = rse.getString("asignedby").trim();

				EvCodes.add(tempEv);
				System.out.println(tempEv[0]);
			}
			rse.close();
			rse = null;
			int coun = 0;

			// Evidence rows rebuild all four lists in step, e.g. rows (GO:1, IDA, F, X) and (GO:2,
			// IEA, P, Y) give "GO:1;GO:2", "IDA;IEA", "F;P" and "X;Y".
			if (GOsmap.size() != 0) { 
				String sep = "";
				temp[0] = "";
				temp[7] = "";
				temp[8] = "";
				temp[9] = "";
				for (String[] gosmap : EvCodes) {
					if (coun > 0)
						sep = ";";
					temp[0] = temp[0] + sep + gosmap[0];
					temp[7] = temp[7] + sep + gosmap[2];
					temp[8] = temp[8] + sep + gosmap[3];
					temp[9] = temp[9] + sep + gosmap[5];
					coun++;
				}
			} else if (temp[0] != null) {

				System.out.println("Not found evidences for :" + Uniprot);
				System.out.println("Adding idmapping evidences");

				String[] origGos = temp[0].split(";");
				String sep = "";
				for (int i = 0; i < origGos.length; i++) {
					if (i > 0)
						sep = ";";
					temp[7] = temp[7] + sep + "IDM";
					temp[8] = temp[8] + sep + NULLSTRING;
					temp[9] = temp[9] + sep + "Idmapping";
				}

			}
			// When neither table has a row for the accession, every field stays null, which addGo
			// treats as no GO.
			goa.setGo(temp[0]);
			goa.setUniprotAccession(temp[1]);
			goa.setEntrezGene(temp[2]);
			goa.setRefseq(temp[3]);
			goa.setEmblGenbank(temp[4]);
			goa.setEmblProtein(temp[5]);
			goa.setTaxonomy(temp[6]);
			goa.setEvidence(temp[7]);
			goa.setAspect(temp[8]);
			goa.setAssignedBy(temp[9]);

			return goa;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return goa;
	}

	/**
	 * Holds one accession's identifiers; go, evidence, aspect and assignedBy are ';'-joined lists
	 * whose positions correspond.
	 */
	private class GoAnnotation {
		private String go;
		private String uniprotAccession;
		private String entrezGene;
		private String refseq;
		private String emblGenbank;
		private String emblProtein;
		private String taxonomy;
		private String evidence;
		private String aspect;
		private String assignedBy;

		public GoAnnotation() {

		}

		public String getGo() {
			return go;
		}

		public void setGo(String go) {
			this.go = go;
		}

		public String getUniprotAccession() {
			return uniprotAccession;
		}

		public void setUniprotAccession(String uniprotAccession) {
			this.uniprotAccession = uniprotAccession;
		}

		public String getEntrezGene() {
			return entrezGene;
		}

		public void setEntrezGene(String entrezGene) {
			this.entrezGene = entrezGene;
		}

		public String getRefseq() {
			return refseq;
		}

		public void setRefseq(String refseq) {
			this.refseq = refseq;
		}

		public String getEmblGenbank() {
			return emblGenbank;
		}

		public void setEmblGenbank(String emblGenbank) {
			this.emblGenbank = emblGenbank;
		}

		public String getEmblProtein() {
			return emblProtein;
		}

		public void setEmblProtein(String emblProtein) {
			this.emblProtein = emblProtein;
		}

		public String getTaxonomy() {
			return taxonomy;
		}

		public void setTaxonomy(String taxonomy) {
			this.taxonomy = taxonomy;
		}

		public String getEvidence() {
			return evidence;
		}

		public void setEvidence(String evidence) {
			this.evidence = evidence;
		}

		public String getAspect() {
			return aspect;
		}

		public void setAspect(String aspect) {
			this.aspect = aspect;
		}

		public String getAssignedBy() {
			return assignedBy;
		}

		public void setAssignedBy(String assignedBy) {
			this.assignedBy = assignedBy;
		}

	}

	/**
	 * Returns the first gi2uniprot accession for the GI, or NULLSTRING when none matches or its
	 * value is null, and stores the total number of matching rows in nRecords.
	 */
	public String mapGItoUniprot(String GI) {
		String UniprotId = "";
		nRecords = 0;

		try {
			stmMapGiToUniprotnew.setString(1, GI);
			ResultSet rs = stmMapGiToUniprotnew.executeQuery();

			if (ifDebug)
				System.out.println("Mapping ..." + GI);
			if (rs.first()) {
				UniprotId = rs.getString("Uniprot");
				if (ifDebug)
					System.out.println("Mapped Uni..." + UniprotId);
			} else {
				UniprotId = NULLSTRING;
				nRecords = 0;
			}

			if (rs.wasNull())
				UniprotId = NULLSTRING;
			rs.last();
			nRecords = rs.getRow();

			rs.close();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return UniprotId;
	}

	/**
	 * Returns "genus species" for the trimmed taxon id, e.g. genus "Homo" and species "sapiens"
	 * give "Homo sapiens"; no match gives NULLSTRING, and a failure leaves "" with the error
	 * printed only in debug mode.
	 */
	public String getTaxaDescriptionByTaxaId(String ncbi_taxa_id) {
		String specieDesc = "";
		nRecords = 0;

		try {
			stmSpecieDescByNCBITaxa.setString(1, ncbi_taxa_id.trim());
			ResultSet rs = stmSpecieDescByNCBITaxa.executeQuery();

			if (ifDebug)
				System.out.println("Mapping species..." + ncbi_taxa_id);
			if (rs.first()) {
				specieDesc = rs.getString("genus") + " " + rs.getString("species");
				if (ifDebug)
					System.out.println("Mapped NCBI_Taxa_Id..." + ncbi_taxa_id);
			} else {
				specieDesc = NULLSTRING;
				nRecords = 0;
			}

			if (rs.wasNull())
				specieDesc = NULLSTRING;
			rs.last();
			nRecords = rs.getRow();

			rs.close();
			rs = null;
		} catch (Exception e) {
			if (ifDebug)
				e.printStackTrace();
		}
		return specieDesc;
	}

	/**
	 * Returns only the aspect tag of the first term row, "[P]", "[C]" or "[F]", or the raw
	 * term_type for other types; NULLSTRING when no row matches and "" when the query fails.
	 */
	public String formatGOterm(String GO) {
		String goId = "";
		String termType = "";
		String retCode = "";
		try {
			java.sql.PreparedStatement s = connection.prepareStatement("SELECT  * FROM term" 
					+ " WHERE " 
					+ "term.acc LIKE ?");
			s.setString(1, GO);
			rs = s.executeQuery();
			if (rs.first()) // Only takes the first record as valid...
			{
				termType = rs.getString("term_type");
				goId = GO;

				if (termType.equals("biological_process")){
					termType = "[P]";
				}
				if (termType.equals("cellular_component")){
					termType = "[C]";
				}
				if (termType.equals("molecular_function")){
					termType = "[F]";
				}
				if(termType.isEmpty())
					termType="";
				
				if(goId.isEmpty())
					goId="";

				retCode = termType ;
			} else
				retCode = NULLSTRING;
			rs.close();
			rs = null;
		} catch (Exception e) {
			if (ifDebug)
				e.printStackTrace();
		}
		return retCode;
	}

	/**
	 * Groups are checked in order and a later match overwrites an earlier one, using substring
	 * tests. "IPI" is in both the 1.0 and 0.8 groups and scores 0.8; "IEA" scores 0.7; a code in
	 * no group, such as "IDM", scores 0.0.
	 */
	public Double getEvidenceCodeScore(String eVCode) {
		Double retScore = 0.0;

		if (eVCode.contains("IDA") || eVCode.contains("IPI") || eVCode.contains("IMP") || eVCode.contains("IGI")
				|| eVCode.contains("IEP") || eVCode.contains("EXP")) {
			retScore = 1.0;
		}

		if (eVCode.contains("RCA") || eVCode.contains("TAS") || eVCode.contains("IC")) {
			retScore = 0.9;
		}

		if (eVCode.contains("ISS") || eVCode.contains("IPI") || eVCode.contains("ISO") || eVCode.contains("ISA")
				|| eVCode.contains("ND")) {
			retScore = 0.8;
		}

		if (eVCode.contains("IGC") || eVCode.contains("IEA")) {
			retScore = 0.7;
		}

		return retScore;
	}

	/**
	 * Produces entries parallel to GOs as tag + id + ": " + name, e.g. "[F]GO:1: name", or
	 * NULLSTRING for an unknown term; one statement is reused for every identifier.
	 */
	public String[] formatGOterms(String GOs[]) {
		String goId = "";
		String termType = "";
		String[] retCode = new String[GOs.length];
		try {
			java.sql.PreparedStatement s = connection.prepareStatement("SELECT  * FROM term" + " WHERE " + "term.acc LIKE ?");
			for (int i = 0; i < GOs.length; i++) {
				s.setString(1, GOs[i]);
				rs = s.executeQuery();
				if (rs.first()) // Only takes the first record as valid...
				{
					termType = rs.getString("term_type");
					goId = GOs[i];

					if (termType.equals("biological_process")){
						termType = "[P]";
					}
					if (termType.equals("cellular_component")){
						termType = "[C]";
					}
					if (termType.equals("molecular_function")){
						termType = "[F]";
					}
					if(termType.isEmpty())
						termType="";

					if(goId.isEmpty())
						goId=NULLSTRING;

					retCode[i] = termType + goId + ": " + rs.getString("name");
				} else
					retCode[i] = NULLSTRING;
				rs.close();

			}
			s.close();
			rs.close();
			rs = null;
		} catch (Exception e) {
			if (ifDebug)
				e.printStackTrace();
		}
		return retCode;
	}

	/**
	 * Closing the connection also ends every statement prepared on it, so the instance cannot run
	 * queries afterwards.
	 */
	public void shutdown() {

		try {
			connection.close();
		} catch (SQLException e) {
			if (ifDebug)
				e.printStackTrace();
		}
	}
	
	/**
	 * Appends one detail row per GO term to outPutAnnnotation and then writes the formatted GO
	 * list into the row's GO cell, appending a cell when the column does not exist.
	 */
	private void addGo(int column, ArrayList<String> row, int goColumnIndex, int counter, GoAnnotation goa, boolean showDescGO) {
		//Individual scores
		int colQuery = csvEditor.getColumnIndexForName("Sequence");
		int colUniprotOrg = csvEditor.getColumnIndexForName("Subject");
		int colevalue = csvEditor.getColumnIndexForName("e-value");
		int colIdentities = csvEditor.getColumnIndexForName("Identities");
		int colPositives = csvEditor.getColumnIndexForName("Positives");
		int colQueryL = csvEditor.getColumnIndexForName("Query length");
		int colHitL = csvEditor.getColumnIndexForName("Hit length");
		int colAlignL = csvEditor.getColumnIndexForName("Align length");
		int colEvidence = csvEditor.getColumnIndexForName("GO");
		
		boolean existHsp = false;
		Double hsp_positive = null;
		Double hsp_align_len = null;
		Double hit_len = null;
		Double query_len = null;
		Double blastOutput_query_len = null;
		Double similarityClc = null;
		Double hsp_hit = null;
		Double hsp_query = null;

		if (goa.getGo() != null && !goa.getGo().isEmpty()) {
			String[] GOs = goa.getGo().split(";");
			
			
			// The evidence and assigned-by lists are indexed with the GO index, which relies on
			// getGOsAnnotByUniprot keeping them the same length as the GO list.
			String[] EVs =  goa.getEvidence().split(";");
			String[] DBs =  goa.getAssignedBy().split(";");
			
		
			for(int i = 0 ;i < GOs.length;i++){
				if(GOs[i] != NULLSTRING){
					GOs[i] = GOs[i].trim();
					System.out.println("Elemento GO annnotation :" + GOs[i]);
					// Detail row order: two empty cells, query sequence, key cell, three
					// similarity cells, e-value, term index, GO, evidence, assigned-by and score.
					seqAnnnotation = new ArrayList<String>();
					seqAnnnotation.add("");
					seqAnnnotation.add("");
					
					if (colQuery >= 0 ){
						seqAnnnotation.add(row.get(colQuery));
					}else{
						seqAnnnotation.add(NULLSTRING );
					}
					
					seqAnnnotation.add(row.get(column));
					
					if (existHsp){
						seqAnnnotation.add(similarityClc.toString());
						seqAnnnotation.add(hsp_hit.toString());
						seqAnnnotation.add(hsp_query.toString());
					}else{
						seqAnnnotation.add(NULLSTRING);
						seqAnnnotation.add(NULLSTRING);
						seqAnnnotation.add(NULLSTRING);
					}
					
					if (colevalue >= 0 ){
							seqAnnnotation.add(row.get(colevalue));
					}else{
						seqAnnnotation.add(NULLSTRING);
					}
					
					seqAnnnotation.add(Integer.toString(i));
					seqAnnnotation.add(GOs[i].trim());
					
					if(EVs.length > 0 ){
						seqAnnnotation.add(EVs[i]);
						seqAnnnotation.add(DBs[i]);
					
						if(colIdentities >= 0 && colPositives >= 0 ){
							String DT=row.get(colIdentities).toUpperCase();
							String AT=row.get(colPositives).toUpperCase();
							// Decimal commas are accepted, e.g. "80,5" parses as 80.5.
							double fDT=Double.parseDouble(DT.trim().replace(',', '.')); 
							double fAT=Double.parseDouble(AT.trim().replace(',', '.'));
							// Score is identities × positives × evidence score / 1,000,000, e.g.
							// 80 and 90 with IDA (1.0) give 0.0072, written as "0.01".
							seqAnnnotation.add(df.format(fDT*fAT*getEvidenceCodeScore(EVs[i])/1000000));
						}else{
							seqAnnnotation.add(NULLSTRING);
						}
					}else{
						seqAnnnotation.add(NULLSTRING);
						seqAnnnotation.add(NULLSTRING);
						seqAnnnotation.add(NULLSTRING);
					}
					
					
					outPutAnnnotation.add(seqAnnnotation);	
				}
			}
			
			
	
			// The cell joins the formatGOterms entries with ';' and, when descriptions are
			// requested, adds "|" plus the term name from getFullECsByGOs after each entry.
			String[] FormatedGOs = formatGOterms(GOs);
			String[][] ecCodes2 = getFullECsByGOs(GOs,1);
			StringBuilder sbuilder = new StringBuilder();
			for(int i = 0 ;i< FormatedGOs .length;i++){
				sbuilder.append(FormatedGOs[i]);
				if (showDescGO) sbuilder.append("|" + ecCodes2[i][1]);
				if (i != FormatedGOs.length-1) sbuilder.append(";");
			}
	
			rowsAffected.add(new Integer(counter));
			// When appended, the cell lands after any cells already added to this row, so the
			// order of the add calls in searchGo decides column positions.
			if(goColumnIndex != -1)
				row.set(goColumnIndex, sbuilder.toString().trim());
			else
				row.add(sbuilder.toString().trim());
		} else {
			if(goColumnIndex != -1)
				row.set(goColumnIndex, NULLSTRING);
			else
				row.add(NULLSTRING);
		}
		
	}

	/**
	 * Joins the first EC of each GO with ';', skipping NULLSTRING and empty codes, and writes
	 * NULLSTRING when none remain; nothing is written when the annotation has no GO list.
	 */
	private void addEnzymeCodes(ArrayList<String> row, GoAnnotation goa, int counter, int ecColumnIndex) {
		
		
		if (goa.getGo() != null && !goa.getGo().isEmpty()) {
			String[] GOs = goa.getGo().split(";");

			String[] gos = GOs.clone();
			String[] ecCodes = getECsByGOs(gos, 1);
			// The detailed lookup here only feeds the debug output; the cell is built from
			// ecCodes.
			String[][] ecCodes2 = getFullECsByGOs(gos, 1);

			if (ifDebug)
				for (int i = 0; i < ecCodes2.length; i++)
					System.out.println(Arrays.deepToString(ecCodes2[i]));

			StringBuilder sbuilderECs = new StringBuilder();
			if (ecCodes != null) {
				for (int i = 0; i < ecCodes.length; i++) {
					if (!ecCodes[i].equals(NULLSTRING) && ecCodes[i].length() > 0) {
						if (sbuilderECs.length() > 0)
							sbuilderECs.append(";");
						sbuilderECs.append(ecCodes[i]);
					}
				}
				rowsAffected.add(new Integer(counter));
				if (sbuilderECs.length() == 0)
					sbuilderECs.append(NULLSTRING);
				
				if(ecColumnIndex != -1)
					row.set(ecColumnIndex, sbuilderECs.toString());
				else
					row.add(sbuilderECs.toString());

			}
		}
	}
	
	/**
	 * An empty or NULLSTRING accession writes a NULLSTRING cell. InterPro ids are joined by ';',
	 * with ":description" added when showDesc is set, and nothing more is written when no InterPro
	 * rows match.
	 */
	private void addInterpro(ArrayList<String> row, String uniprot, int counter, int interproColumnIndex, boolean showDesc) {
		if (uniprot.isEmpty() || uniprot.equals(NULLSTRING)) {
			if(interproColumnIndex != -1)
				row.set(interproColumnIndex, NULLSTRING);
			else
				row.add(NULLSTRING);
			return;
		}

		ArrayList<String[]> Interpros = getInterproByUniprot(uniprot);

		StringBuilder sbuilderecs = new StringBuilder();
		if (Interpros != null && !Interpros.isEmpty()) {
			// Entries keep query order, e.g. matches IPR1 and IPR2 give "IPR1;IPR2".
			for (int i = 0; i < Interpros.size(); i++) {
				sbuilderecs.append(Interpros.get(i)[1]);
				if (showDesc) sbuilderecs.append(":" + Interpros.get(i)[2]);
				if (i != Interpros.size() - 1)
					sbuilderecs.append(";");
			}
			// A row counts as affected only when at least one InterPro entry was written.
			rowsAffected.add(new Integer(counter));
			
			if(interproColumnIndex != -1)
				row.set(interproColumnIndex, sbuilderecs.toString());
			else
				row.add(sbuilderecs.toString());
		}
	
	}

}
