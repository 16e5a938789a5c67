/*
 * Builds and fills an HSQLDB file database under workspace/kogdb from KOG flat files: a function
 * and category list, a cluster file of KOG headers with member proteins, an organism list and a
 * kyva-to-GB mapping. The constructor opens the single connection that every method shares. The
 * tables must exist (createSchema) before a parse method runs. Each parse method prepares the
 * INSERT statements that its private save helpers then use, so those helpers only work after that
 * parse method has begun. Each parse reads its file line by line, matches a regex and hands the
 * groups to a save helper that inserts one row. createIndices adds lookup indexes, and
 * getKogForProtein reads the protein table back.
 */
package com.calvetro.csveditor.model.taxonomy.KOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class KOGParser {
	/**
	 * Returned by each parse method, instead of throwing, when its input file doesn't exist; a
	 * finished parse returns 0.
	 */
	public final static int FILE_NOT_FOUND = -1;
	private Connection connection;
	/**
	 * The Java literal yields \semi, the HSQLDB text-table keyword for a semicolon separator, used
	 * when building the SOURCE string in setTableSources.
	 */
	private final String FS = "\\semi";
	/**
	 * Each is set by a parse method and read by the matching save helper; stmKogProtein is instead
	 * created on the first getKogForProtein call and then reused.
	 */
	private PreparedStatement stmOrganism, stmFunction, stmCategory, stmKog, stmProtein, stmKyva, stmKogProtein;
	public static final String PATH = "workspace/kogdb";
	/**
	 * Used by dropTables and deleteDatabaseFiles; each name has to match a table created in
	 * createSchema.
	 */
	private final String[] TABLES = { "kogorganism", "kogcategory", "kogfunction", "kog", "kogprotein", "kyva" };

	public static final String[] KOGFILES = { "fun.txt", "kog", "kyva=gb" };

	// -------------------------------------------------
	// Constructor
	// -------------------------------------------------
	public KOGParser() {
		// A missing driver or a failed connection is printed and then thrown as
		// IllegalStateException, so no object is left with a null connection.
		System.out.println("Creating KOG parser");
		try {
			Class.forName("org.hsqldb.jdbcDriver");
			System.out.println("Creating database in: " + PATH);
			// A jdbc:hsqldb:file: URL opens the database files with this prefix, relative to the
			// working directory, and creates them if they are absent.
			connection = DriverManager.getConnection("jdbc:hsqldb:file:" + PATH);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	// -------------------------------------------------
	// Data extraction
	// -------------------------------------------------
	public int parseKog(File whogFile) throws IOException, SQLException {
		if (!whogFile.exists()) {
			return FILE_NOT_FOUND;
		}
		// A fresh statement replaces any earlier one on every call.
		stmKog = connection.prepareStatement("INSERT INTO kog VALUES(?,?,?)");
		stmProtein = connection.prepareStatement("INSERT INTO kogprotein VALUES(?,?,?)");
		BufferedReader bReader;
		String line, function = null, kog = null, description = null;
		Matcher matcherKOG, matcherCluster;
		Pattern patternKOG = null, patternCluster = null;
		try {
			// Header example: "[JK] KOG0001 Some text" gives function "JK", kog "KOG0001" and
			// description "Some text".
			patternKOG = Pattern.compile("^\\[(\\w+)\\]\\s+(KOG\\d+)\\s+(.+)$");
		} catch (PatternSyntaxException e) {

			e.printStackTrace();
		}
		try {
			// Member lines must start with whitespace, e.g. "  Hsa:  p1 p2" gives organism "Hsa"
			// and the protein list "p1 p2".
			patternCluster = Pattern.compile("^\\s+(\\w+):\\s+(.+)$");
		} catch (PatternSyntaxException e) {

			e.printStackTrace();
		}
		bReader = new BufferedReader(new FileReader(whogFile));
		while ((line = bReader.readLine()) != null) {
			// Blank lines and the "_______" separator lines between clusters carry no data.
			if (line.trim().isEmpty() || line.equals("_______")) {
				continue;
			}
			matcherKOG = patternKOG.matcher(line);
			if (matcherKOG.find()) {
				function = matcherKOG.group(1);
				kog = matcherKOG.group(2);
				description = matcherKOG.group(3);
				// Only the first letter of the function group is stored, so "JK" is saved as "J".
				saveKog(kog, function.charAt(0), description);
			} else {
				matcherCluster = patternCluster.matcher(line);
				if (matcherCluster.find()) {
					// identify the proteins in the cluster
					String[] proteins = matcherCluster.group(2).trim().split("\\s+");
					for (String p : proteins) {
						// kog comes from the most recent header line. Member lines that appear
						// before any header are saved with a null kog.
						saveProtein(p, matcherCluster.group(1), kog);
					}
				} else {
					// A line that matches neither pattern is reported and skipped, and parsing
					// continues.
					System.err.println("Error in regex parsekog: " + line);
				}
			}
		}
		bReader.close();
		return 0;
	}

	public int parseOrganisms(File organismFile) throws IOException, SQLException {
		if (!organismFile.exists()) {
			return FILE_NOT_FOUND;
		}
		stmOrganism = connection.prepareStatement("INSERT INTO kogorganism VALUES(?,?,?,?)");
		// Group 3 is greedy, so only the last word reaches group 4: "Hsa 9606 Homo sapiens
		// sapiens" gives "Homo sapiens" and "sapiens". A digit run beyond int range makes
		// Integer.parseInt throw NumberFormatException out of this method.
		Pattern pattern = Pattern.compile("^(\\w{3})\\s+(\\d+)\\s+(.+)\\s+(.+)$");
		BufferedReader bReader = new BufferedReader(new FileReader(organismFile));
		Matcher matcher;
		String line;
		while ((line = bReader.readLine()) != null) {
			if (line.isEmpty()) {
				continue;
			}
			matcher = pattern.matcher(line);
			if (matcher.find()) {
				saveOrganism(Integer.parseInt(matcher.group(2)), matcher.group(1), matcher.group(3), matcher.group(4));
			} else {
				System.err.println("Regex error in parseOrganism: " + line);
				continue;
			}
		}
		bReader.close();
		return 0;
	}

	public int parseFunctions(File functionFile) throws IOException, SQLException {
		if (!functionFile.exists()) {
			return FILE_NOT_FOUND;
		}
		stmFunction = connection.prepareStatement("INSERT INTO kogfunction VALUES(?,?,?)");
		stmCategory = connection.prepareStatement("INSERT INTO kogcategory VALUES(?,?)");
		Matcher matcher;
		Pattern pattern = null;
		try {
			// Function lines are indented, as in "  [J] Translation"; unindented lines fall
			// through to the category branch.
			pattern = Pattern.compile("^\\s+\\[(\\w+)\\]\\s+(.+)$");
		} catch (PatternSyntaxException e) {
			System.err.println("Pattern syntax exception in KOGParser.parseFunctions()");
			e.printStackTrace();
		}
		BufferedReader bReader = new BufferedReader(new FileReader(functionFile));
		String line;
		// Counts the categories seen so far, so idCategory - 1 is the id of the latest one.
		int idCategory = 0;
		while ((line = bReader.readLine()) != null) {
			if (line.isEmpty()) {
				continue;
			}
			matcher = pattern.matcher(line);
			if (matcher.find()) {
				// Trace: a category line is saved as 0 and the counter becomes 1; the next " [J]
				// ..." line is then saved with category 0. A function line before any category
				// gets -1.
				saveFunction(matcher.group(1).charAt(0), matcher.group(2), idCategory - 1);
			} else {
				// Any non-empty line that isn't a function line becomes a category header.
				saveCategory(idCategory, line.trim());
				idCategory++;
			}
		}
		bReader.close();
		return 0;
	}

	public int parseKyva(File kyvaFile) throws IOException, SQLException {
		if (!kyvaFile.exists()) {
			return FILE_NOT_FOUND;
		}
		stmKyva = connection.prepareStatement("INSERT INTO kyva VALUES(?,?)");
		// Group 1 is greedy, so the split falls at the last whitespace and group 1 can keep
		// trailing spaces, which saveKyva trims. Lines without whitespace are skipped with no
		// message.
		Pattern pattern = Pattern.compile("^(.+)\\s+(.+)$");
		Matcher matcher;
		BufferedReader bReader = new BufferedReader(new FileReader(kyvaFile));
		String line;
		while ((line = bReader.readLine()) != null) {
			if (line.isEmpty()) {
				continue;
			}
			matcher = pattern.matcher(line);
			if (matcher.find()) {
				saveKyva(matcher.group(1), matcher.group(2));
			}
		}
		bReader.close();
		return 0;
	}

	// -------------------------------------------------
	// Data creation
	// -------------------------------------------------
	public void deleteDatabaseFiles() {
		for (String table : TABLES) {
			// Missing files are ignored, and files that can't be deleted are reported.
			File f = new File(PATH + File.separator + table);
			if (f.exists()) {
				if (!f.delete()) {
					System.err.println("Cannot delete file: " + PATH + File.separator + table);
				}
			}
		}
	}

	public void createSchema() {
		System.out.println("Creating database tables");
		long start = System.currentTimeMillis();
		// Each step has its own try, so a failing table doesn't stop the rest. Population shares
		// the organism try: if that table already exists, creation throws and the seven rows
		// aren't inserted again.
		try {
			System.out.println("Creating table organisms: " + createTableOrganism());
			System.out.println("Populationg table organism: " + populateTableOrganism());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			System.out.println("Creating table category: " + createTableCategory());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			System.out.println("Creating table function: " + createTableFunction());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			System.out.println("Creating table kog: " + createTableKog());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			System.out.println("Creating table protein: " + createTableProtein());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			System.out.println("Creating table kyva: " + createTableKyva());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		System.out.println("Time elapsed: " + (end - start));

	}

	public void setTableSources() throws SQLException {
		// Every call issues SET TABLE with a path under cogdb, e.g. SET TABLE cog SOURCE
		// "cogdb/cog.csv;fs=\semi;all_quoted=true".
		System.out.println("Set source for table organism: " + setTableSources("organism", "cogdb/organism.csv"));
		System.out.println("Set source for table organism: " + setTableSources("category", "cogdb/category.csv"));
		System.out.println("Set source for table organism: " + setTableSources("function", "cogdb/function.csv"));
		System.out.println("Set source for table organism: " + setTableSources("cog", "cogdb/cog.csv"));
		System.out.println("Set source for table organism: " + setTableSources("protein", "cogdb/protein.csv"));
	}

	public void createIndices() throws SQLException {
		System.out.println("Creating indices");
		long start = System.currentTimeMillis();
		Statement stm = connection.createStatement();
		// All five indexes share one try, so the first failure stops the remaining ones, and
		// finally still closes the statement.
		try {
			String query = "CREATE INDEX organism_1 ON kogorganism (code)";
			System.out.println("Creating index for organism on code");
			stm.executeUpdate(query);
			query = "CREATE INDEX kog_1 ON kog (kog)";
			System.out.println("Creating index for cog on kog");
			stm.executeUpdate(query);
			query = "CREATE INDEX protein_1 ON kogprotein (protein)";
			System.out.println("Creating index for protein on protein");
			stm.executeUpdate(query);
			query = "CREATE INDEX function_1 ON kogfunction (idFunction)";
			System.out.println("Creating index for function on idFunction");
			stm.executeUpdate(query);
			query = "CREATE INDEX category_1 ON kogcategory (idCategory)";
			System.out.println("Creating index for category on idCategory");
			stm.executeUpdate(query);
		} finally {
			stm.close();
		}
		long end = System.currentTimeMillis();
		System.out.println("Time elapsed: " + (end - start));
	}

	public void dropTables() {
		// A failed drop is printed and the loop moves on; IF EXISTS makes an absent table no
		// error.
		for (String t : TABLES) {
			try {
				dropTable(t);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/** Runs one update and closes its statement. */
	private int executeUpdate(String query) throws SQLException {
		Statement stm = connection.createStatement();
		try {
			return stm.executeUpdate(query);
		} finally {
			stm.close();
		}
	}

	public int dropTable(String tableName) throws SQLException {
		String query = "DROP TABLE IF EXISTS " + tableName;
		return executeUpdate(query);

	}

	public int setTableSources(String tableName, String source) throws SQLException {
		// The source, separator and quoting options are packed into one quoted HSQLDB property
		// string.
		String query = "SET TABLE " + tableName + " SOURCE \"" + source + ";fs=" + FS + ";all_quoted=true\"";
		return executeUpdate(query);
	}

	private int createTableOrganism() throws SQLException {
		// code is the primary key, so inserting a code twice fails.
		String query = "CREATE MEMORY TABLE kogorganism(idOrganism CHAR, code VARCHAR(3) PRIMARY KEY, fullname VARCHAR(255))";
		return executeUpdate(query);
	}

	private int populateTableOrganism() throws SQLException {
		// The three arrays are parallel: index i across all three describes one organism, and the
		// loop runs to the length of orgIndex.
		char[] orgIndex = { 'A', 'C', 'D', 'H', 'Y', 'P', 'E' };
		String[] orgCode = { "Ath", "Cel", "Dme", "Hsa", "Sce", "Spo", "Ecu" };
		String[] orgDesc = { "Arabidopsis thaliana", "Caenorhabditis elegans", "Drosophila melanogaster",
				"Homo sapiens", "Saccharomyces cerevisiae", "Schizosaccharomyces pombe", "Encephalitozoon cuniculi" };
		PreparedStatement st = connection
				.prepareStatement("INSERT INTO kogorganism (idOrganism, code, fullname) VALUES(?, ?, ?)");

		for (int i = 0; i < orgIndex.length; i++) {
			st.setString(1, String.valueOf(orgIndex[i]));
			st.setString(2, orgCode[i]);
			st.setString(3, orgDesc[i]);
			st.executeUpdate();
		}
		st.close();
		return 0;
	}

	private int createTableFunction() throws SQLException {
		String query = "CREATE MEMORY TABLE kogfunction(idFunction VARCHAR(2) PRIMARY KEY, description VARCHAR(255) , idCategory INTEGER)";
		return executeUpdate(query);
	}

	private int createTableCategory() throws SQLException {
		String query = "CREATE MEMORY TABLE kogcategory(idCategory VARCHAR(2) PRIMARY KEY, description VARCHAR(255))";
		return executeUpdate(query);
	}

	private int createTableKog() throws SQLException {
		String query = "CREATE MEMORY TABLE kog(kog VARCHAR(15) PRIMARY KEY, function VARCHAR(2) , description VARCHAR(255))";
		return executeUpdate(query);
	}

	private int createTableProtein() throws SQLException {
		// protein is the primary key, so a protein listed in two clusters fails on its second
		// insert; saveProtein prints that and the parse goes on.
		String query = "CREATE MEMORY TABLE kogprotein(protein VARCHAR(15) PRIMARY KEY, organism VARCHAR(3) , kog VARCHAR(15))";
		return executeUpdate(query);
	}

	private int createTableKyva() throws SQLException {
		// No key, so repeated pairs are all stored.
		String query = "CREATE MEMORY TABLE kyva(kyva VARCHAR(15), gb VARCHAR(15))";
		return executeUpdate(query);
	}

	private void saveProtein(String protein, String organism, String idKog) {
		// Like the other save helpers, it prints an SQLException and returns, so one failed row
		// doesn't stop the calling parse.
		try {
			stmProtein.setString(1, protein);
			stmProtein.setString(2, organism);
			stmProtein.setString(3, idKog);
			stmProtein.executeUpdate();
		} catch (SQLException e) {

			e.printStackTrace();
		}

	}

	private void saveKog(String kog, char function, String description) {
		try {
			stmKog.setString(1, kog);
			// Turns the single char into a one-character string for the VARCHAR column.
			stmKog.setString(2, new StringBuilder().append(function).toString());
			stmKog.setString(3, description);
			stmKog.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void saveCategory(int idCategory, String description) {
		try {
			stmCategory.setInt(1, idCategory);
			stmCategory.setString(2, description);
			stmCategory.executeUpdate();

		} catch (SQLException e) {

			e.printStackTrace();
		}
	}

	private void saveFunction(char idFunction, String description, int idCategory)  {
		try {
			stmFunction.setString(1, new StringBuilder().append(idFunction).toString());
			stmFunction.setString(2, description);
			// May receive -1 when a function line comes before any category line.
			stmFunction.setInt(3, idCategory);
			stmFunction.executeUpdate();
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		
	}

	private void saveOrganism(int idOrganism, String code, String family, String fullname) {

		String query = null;
		try {
			stmOrganism.setInt(1, idOrganism);
			stmOrganism.setString(2, code);
			stmOrganism.setString(3, family);
			stmOrganism.setString(4, fullname);
			stmOrganism.executeUpdate();
		} catch (SQLException e) {
			System.err.println(query);
			e.printStackTrace();

		}
	}

	private void saveKyva(String kyva, String gb) {
		try {
			// Trimming removes whitespace that the greedy split in parseKyva leaves on the first
			// column.
			stmKyva.setString(1, kyva.trim());
			stmKyva.setString(2, gb.trim());
			stmKyva.executeUpdate();

		} catch (SQLException e) {

			e.printStackTrace();
		}
	}

	// -------------------------------------------------
	// Getters/Setters
	// -------------------------------------------------
	public String getKogForProtein(String protein) throws SQLException {
		long start = System.currentTimeMillis();
		// Prepared once and reused by later calls.
		if (stmKogProtein == null) {
			stmKogProtein = connection.prepareStatement("SELECT kog FROM kogprotein WHERE protein LIKE ?");
		}
		try {
			// Under LIKE, % and _ in the argument act as wildcards; otherwise it's an exact match.
			// Only the first row is returned.
			stmKogProtein.setString(1, protein);
			ResultSet rs = stmKogProtein.executeQuery();
			if (rs.next()) {
				long end = System.currentTimeMillis();
				System.out.println("Time elapsed: " + (end - start));
				return rs.getString(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		System.out.println("Time elapsed: " + (end - start));
		return null;
	}

	/**
	 * KOGSearch gets its connection through this getter.
	 */
	public Connection getConnection() {
		return connection;
	}
}
