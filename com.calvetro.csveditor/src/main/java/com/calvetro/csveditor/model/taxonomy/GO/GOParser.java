package com.calvetro.csveditor.model.taxonomy.GO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.core.runtime.IProgressMonitor;

public class GOParser {
	
	//Global variables
	public final static int FILE_NOT_FOUND = -1;
	private Connection connection;
	/**
	 * The same value is passed into the HSQLDB text table source in setTableSources.
	 */
	private final String FS = "\\t"; //Field separator
	private PreparedStatement stmGoGi;
	private PreparedStatement stmGoFunction;
	//Database location and table names
	private String PATH = "workspace" + "/" + "go";
	private final String[] TABLES = {"GO_GI", "GO_FUNCTION"};
	
	public static final String [] GOFILES = {"gene2go"};

	
	public GOParser(){
		System.out.println("Creating GO parser");
		try {
			// If the driver or the connection fails, the error is only printed and connection
			// stays null, so every later database call throws NullPointerException.
			Class.forName("org.hsqldb.jdbcDriver" );
			connection = DriverManager.getConnection("jdbc:hsqldb:file:"+PATH);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses a GO gene2go file and saves it into a
	 * local database.
	 * Lines that are empty or contain '#' are skipped.
	 * @param goFile - file to parse
	 * @param monitor - progress monitor
	 * @return 0 - File correctly parsed
	 * 		FILE_NOT_FOUND - File does not exist
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public int parseGOFile(File goFile, IProgressMonitor monitor) throws IOException, SQLException{
		if(!goFile.exists())
			return FILE_NOT_FOUND;			
		// Both tables must already exist, so createSchema has to run before this method.
		stmGoGi = connection.prepareStatement("INSERT INTO GO_GI VALUES(?,?,?)");
		stmGoFunction = connection.prepareStatement("INSERT INTO GO_FUNCTION VALUES(?,?,?)");

		BufferedReader bReader = new BufferedReader(new FileReader(goFile));
		String line = null;
		
		while((line = bReader.readLine()) != null)
		{
			if(line.isEmpty() || line.indexOf("#") != -1) continue;
			// Any line containing '#' anywhere is skipped, not only lines that start with it.
			String[] cols = line.split(FS);
			monitor.subTask("Importing: " + cols[2]);  //$NON-NLS-1$
			// Strips the prefix so the id fits an INTEGER column: "GO:0005515" becomes "0005515"
			// and is stored as 5515.
			String go = cols[2].replace("GO:", "").trim();
			// A non-numeric gene id or GO id throws NumberFormatException, which saveGoGi does not
			// catch, and a failed insert is passed on as SQLException; both leave this method.
			saveGoGi(cols[1], go, cols[3]);
			saveGoFunction(go,cols[5],cols[7]);				
			// Adds one unit per imported line. Skipped lines add nothing, while getCountRows
			// counts every line.
			monitor.worked(1);
		}
		bReader.close();
		return 0;
	}
	
	/**
	 * Deletes the files of all tables saved in disk
	 */
	public void deleteDatabaseFiles()
	{
		for(String table: TABLES)
		{
			// Looks for files named after TABLES inside the PATH directory. A missing file is
			// ignored.
			File f = new File(PATH + File.separator + table);
			if(f.exists())
			{
				if(!f.delete())
					System.err.println("Cannot delete file: " + PATH + File.separator + table);
			}
		}
	}
	
	/**
	 * Creates the database schema
	 */
	public void createSchema()
	{
		System.out.println("Creating database tables");
		long start = System.currentTimeMillis();
		try {
			// Both creations share one try, so if GO_GI fails, GO_FUNCTION is not attempted.
			createTableGoGi();
			createTableGoFunction();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		// Elapsed time is in milliseconds.
		System.out.println("Time elapsed: " + (end - start));
	}
	
	/**
	 * Creates indices for some columns 
	 * of the GO table
	 * @throws SQLException
	 */
	public void createIndices() throws SQLException
	{
		System.out.println("Creating indices");
		long start = System.currentTimeMillis();
		Statement stm = connection.createStatement();
		String query;
		
		// Needs table GO, and running this twice fails because GI_1 already exists.
		query = "CREATE INDEX GI_1 ON GO (GENE_ID)";
		System.out.println("Creating index for organism on code");
		stm.executeUpdate(query);			
		
		long end = System.currentTimeMillis();
		System.out.println("Time elapsed: " + (end - start));
	}
	
	/**
	 * Drops all tables in the database schema
	 */
	public void dropTables()
	{
		for(String table: TABLES)
		{
			try {
				// A failure is printed and the loop moves on to the next table.
				dropTable(table);
			} catch (SQLException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Drops the table in the database
	 * with the specified name, if it exists
	 * @param tableName - name of the table to drop
	 * @return result of the executed update
	 * @throws SQLException if query throws exception
	 */
	public int dropTable(String tableName) throws SQLException
	{
		// IF EXISTS makes a missing table a no-op rather than an error.
		String query = "DROP TABLE IF EXISTS " + tableName;
		Statement stm = connection.createStatement();
		return stm.executeUpdate(query);
	}
	
	/**
	 * Associates a file to a table
	 * in the database
	 * @param tableName
	 * @param source
	 * @return result of the executed update
	 * @throws SQLException
	 */
	public int setTableSources(String tableName, String source) throws SQLException{
		// Example: table "GO_GI" and source "a.txt" give SET TABLE GO_GI SOURCE "a.txt;fs=\t;".
		String query = "SET TABLE " + tableName +
					   " SOURCE " + "\"" + source + ";fs=" + FS + ";\"";
		Statement stm = connection.createStatement();
		return stm.executeUpdate(query);
	}
	
	/**
	 * Creates the structure of the table GO
	 * in the database
	 * @return result of the executed update
	 * @throws SQLException
	 */
		
	private int createTableGO() throws SQLException{
		String query = "" +
			"CREATE MEMORY TABLE GO(tax_id INTEGER, gene_id INTEGER, go_id VARCHAR(15), evidence VARCHAR(3) ,qualifier VARCHAR(10) ,go_term VARCHAR(12) ,pubmed VARCHAR(255) ,category VARCHAR(12))";
		Statement stm = connection.createStatement();
		return stm.executeUpdate(query);
	}
	
	private int createTableGoGi() throws SQLException{
		String query = "" +
			"CREATE MEMORY TABLE GO_GI(gi INTEGER, go INTEGER, ec VARCHAR(3))";
		Statement stm = connection.createStatement();
		return stm.executeUpdate(query);
	}
	
	private int createTableGoFunction() throws SQLException{
		String query = "" +
			"CREATE MEMORY TABLE GO_FUNCTION(go INTEGER, term VARCHAR(255), function VARCHAR(12))";
		Statement stm = connection.createStatement();
		return stm.executeUpdate(query);
	}
	
	private void saveGoGi(String gi, String go, String ec) throws SQLException{
		System.out.println("Saving go_gi --> [" + gi + "] " + go + " " + ec);
		try {
			stmGoGi.setInt(1, Integer.parseInt(gi));
			stmGoGi.setInt(2, Integer.parseInt(go));
			stmGoGi.setString(3, ec);
			stmGoGi.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private void saveGoFunction(String go, String term, String function) throws SQLException{
		System.out.println("Saving go_function --> [" + go + "] " + term + " " + function);
		try {
			stmGoFunction.setInt(1, Integer.parseInt(go));
			stmGoFunction.setString(2, term);
			stmGoFunction.setString(3, function);
			stmGoFunction.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	public int getCountRows(File inputFile) throws IOException{
		int counter = 0;
		BufferedReader br = new BufferedReader(new FileReader(inputFile));
		while (br.readLine() != null) {
			counter++;
		}
		br.close();
		return counter;
	}
}
