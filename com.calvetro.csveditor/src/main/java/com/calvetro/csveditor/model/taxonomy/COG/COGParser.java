/*
 * Loads COG text files into an HSQLDB file database under workspace/cogdb and answers
 * protein-to-COG lookups. The tables must exist, as createSchema makes them, before any parse
 * method inserts rows; dropTables and deleteDatabaseFiles clear old data, and createIndices adds
 * indexes afterwards. Each parse method closes and re-prepares its own INSERT statements in
 * fields, then reads its file line by line. The private save methods bind and run those statements
 * one row at a time, printing and swallowing SQL errors so a bad row does not stop the file. Parse
 * methods return FILE_NOT_FOUND when the file is absent and 0 otherwise.
 */
package com.calvetro.csveditor.model.taxonomy.COG;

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

public class COGParser {
	/**
	 * Returned by every parse method when its input file does not exist; a completed parse returns
	 * 0.
	 */
	public static final int FILE_NOT_FOUND = -1;
	

    /**
     * Opened once in the constructor and shared by all statements; it stays null if the driver or
     * connection fails, and later calls then throw NullPointerException.
     */
    private Connection connection;

    /**
     * Field-separator token written into the fs= setting by setTableSources; the Java literal
     * holds a backslash followed by semi.
     */
    private final String FS = "\\semi";
    
    /**
     * Each insert statement is prepared by its parse method and used by a save method, so a save
     * method cannot run before its parse method has set the field.
     */
    private PreparedStatement stmOrganism;
    private PreparedStatement stmFunction;
    private PreparedStatement stmCategory;
    private PreparedStatement stmCog;
    private PreparedStatement stmProtein;
    private PreparedStatement stmMyva;
    
    /**
     * Used by getCogForProtein, prepared on first use and then reused.
     */
    private PreparedStatement stmCogProtein;
    
    /**
     * Base of the HSQLDB file URL and of the .csv paths that deleteDatabaseFiles removes.
     */
    public  static final String PATH= "workspace/cogdb";
    

    private final String[] TABLES={"organism","category","function","cog","protein","myva"};
    public static final String[] COGFILES = new String[] { "fun.txt", "org.txt", "whog", "myva=gb" };
    
    public COGParser() {
		System.out.println("Creating COG parser");
		
    	try {
    		// Loads the HSQLDB JDBC driver class so DriverManager can resolve the jdbc:hsqldb URL.
    		Class.forName("org.hsqldb.jdbcDriver");
    		connection = DriverManager.getConnection("jdbc:hsqldb:file:"+PATH);
        } catch (SQLException sqle) {
        	sqle.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
        	cnfe.printStackTrace();
        }
	}

    /**
     * A header line such as "[J] COG0001 text" sets the current COG and inserts it; each following
     * organism line such as "  abc: p1 p2" inserts one protein row per token, tied to that COG.
     */
    public int parseWhog(File whogFile) throws IOException, SQLException {
    	if (!whogFile.exists())
    		return FILE_NOT_FOUND;
    	
    	// Closing before re-preparing lets this method run more than once without leaving the old
    	// statements open.
    	if(stmCog!=null) stmCog.close();
    	if(stmProtein!=null) stmProtein.close();
    	stmCog=connection.prepareStatement("INSERT INTO cog VALUES(?,?,?)");
    	stmProtein=connection.prepareStatement("INSERT INTO protein VALUES(?,?,?)");
    	
    	String function=null;
    	String cog=null;
    	String description=null;
    	String strPattern = null;
    	Pattern patternCOG=null;
    	// Groups: 1 the bracketed function code, 2 the COG id of "COG" plus digits, 3 the rest of
    	// the line as description.
    	strPattern = "^\\[(\\w+)\\]\\s+(COG\\d+)\\s+(.+)$";
    	try {
    	    patternCOG= Pattern.compile(strPattern);
    	} catch(PatternSyntaxException pse) {
    	    pse.printStackTrace();
    	}

    	Pattern patternCluster = null;
    	// Matches an indented organism line: group 1 is the word before the colon, group 2 the
    	// protein list.
    	strPattern = "^\\s+(\\w+):\\s+(.+)$";
    	try {
    	    patternCluster= Pattern.compile(strPattern);
    	} catch(PatternSyntaxException pse) {
    	    pse.printStackTrace();
    	}
    	BufferedReader bReader =new BufferedReader(new FileReader(whogFile));
    	String line=null;
    	// Remembered so that indented lines without "code:" can attach their proteins to the
    	// organism above them.
    	String lastOrganism=null;
    	try {
    	
    	while((line=bReader.readLine())!=null){
    		if(line.isEmpty()||line.equals("_______"))
    			continue;
    		
    		Matcher matcherCOG = patternCOG.matcher(line);
    		
    		if (matcherCOG.find()){
    			function=matcherCOG.group(1);
    			cog=matcherCOG.group(2);
    			description=matcherCOG.group(3);
    			// Only the first character of the bracketed code is stored, so "[LR]" saves L.
    			saveCog(cog,function.charAt(0),description);
    		}else{
    			Matcher matcherCluster = patternCluster.matcher(line);
    			if(matcherCluster.find()){
    				lastOrganism=matcherCluster.group(1);
    				// Splitting the trimmed list on whitespace runs gives one token per protein,
    				// e.g. " p1  p2" gives p1 and p2; each is inserted with the current cog, which
    				// is still null if no header line has been seen.
    				String[] proteins=matcherCluster.group(2).trim().split("\\s+");
    				for(String p: proteins){
    					saveProtein(p,matcherCluster.group(1),cog);
    				}
    			}else if(line.trim().length()>0){
    				// continuation line: proteins belong to the last organism seen
    				String[] proteins=line.trim().split("\\s+");
    				for(String p: proteins){
    					saveProtein(p,lastOrganism,cog);
    				}
    			}else{
    				// Reached only for lines made entirely of whitespace, since every other
    				// non-empty line takes one of the branches above.
    				System.err.println("Parse whog: error en la expresión: "+line);
    			}
    				
    		}
    	}
    	} finally { bReader.close(); }
		return 0;
    }
    /**
     * Each line is split at its last whitespace run, because greedy group 1 backtracks only as far
     * as needed: "a b c" saves myva "a b" and gb "c". Lines without whitespace are skipped
     * silently.
     */
    public int parseMyva(File myvaFile) throws IOException, SQLException {
    	if (!myvaFile.exists())
			return FILE_NOT_FOUND;
    	if(stmMyva!=null) stmMyva.close();
    	stmMyva=connection.prepareStatement("INSERT INTO myva VALUES(?,?)");
    	String strPattern = "^(.+)\\s+(.+)$";
    	Pattern pattern = Pattern.compile(strPattern);
    	BufferedReader bReader=new BufferedReader(new FileReader(myvaFile));
    	try {
    	String line=null;
    	while((line=bReader.readLine())!=null){
    		if(line.isEmpty())
    			continue;
    		
    		Matcher matcher=pattern.matcher(line);
    		if(matcher.find()){
    			saveMyva(matcher.group(1),matcher.group(2));
    		}
    	}
    	} finally { bReader.close(); }
		return 0;
	}
    /**
     * Each line needs a three-character code, a number, a one-token family and a full name: "abc 7
     * fam Some name" saves id 7, code abc, family fam and fullname "Some name".
     */
    public int parseOrganisms(File organismFile) throws IOException, SQLException {
    	if (!organismFile.exists())
			return FILE_NOT_FOUND;
    	if(stmOrganism!=null) stmOrganism.close();
    	stmOrganism=connection.prepareStatement("INSERT INTO organism VALUES(?,?,?,?)");
    	
    	String strPattern = "^(\\w{3})\\s+(\\d+)\\s+(\\S+)\\s+(.+)$";
    	Pattern pattern = Pattern.compile(strPattern);
    	BufferedReader bReader=new BufferedReader(new FileReader(organismFile));
    	try {
    	
    	String line=null;
    	
    	while((line=bReader.readLine())!=null){
    		if(line.isEmpty())
    			continue;
    		Matcher matcher=pattern.matcher(line);
    		if(matcher.find()){
    			// Integer.parseInt throws NumberFormatException for a number too large for int,
    			// which escapes this method after the reader is closed.
    			saveOrganism(Integer.parseInt(matcher.group(2)), matcher.group(1), matcher.group(3), matcher.group(4));
    		}else{
    			System.err.println("Organism error en la expresión: "+line);
    		}
    	}
    	} finally { bReader.close(); }
		return 0;
    }
   
    /**
     * Lines of the indented "[X] text" form are functions; every other non-empty line is a
     * category heading.
     */
    public int parseFunctions(File functionFile) throws IOException, SQLException {
    	if (!functionFile.exists())
			return FILE_NOT_FOUND;
    	if(stmFunction!=null) stmFunction.close();
    	if(stmCategory!=null) stmCategory.close();
    	stmFunction=connection.prepareStatement("INSERT INTO function VALUES(?,?,?)");
    	stmCategory=connection.prepareStatement("INSERT INTO category VALUES(?,?)");
    	String strPattern = "^\\s+\\[(\\w)\\]\\s+(.+)$";
    	
    	Pattern pattern = null;
    	try {
    	    pattern = Pattern.compile(strPattern);
    	} catch(PatternSyntaxException pse) {
    	    System.err.println("Pattern syntax exception in COGParser.parseFunctions()");
    	    pse.printStackTrace();

    	}
    	BufferedReader bReader=new BufferedReader(new FileReader(functionFile));
    	try {
    	String line=null;
    	// Counts the categories saved so far; a category is saved with the current value before it
    	// is incremented.
    	int idCategory=0;
    	while((line=bReader.readLine())!=null){
    		if(line.isEmpty())
    			continue;
    		Matcher matcher=pattern.matcher(line);
    		if(matcher.find()){
    			// functions belong to the category read just before them
    			saveFunction(matcher.group(1).charAt(0), matcher.group(2),idCategory-1);
    		}else{
    			// The first heading saves category 0 and leaves idCategory at 1, so the functions
    			// after it store 1-1 = 0; a function line before any heading stores -1.
    			saveCategory(idCategory,line.trim());
    			idCategory++;
    		}
    	}
    	} finally { bReader.close(); }
		return 0;
    }
    
    
    /**
     * Removes workspace/cogdb/<table>.csv for each table; missing files are ignored and a failed
     * delete is only reported.
     */
    public void deleteDatabaseFiles(){
    	
    	for(String table: TABLES){
    		File f=new File(PATH+File.separator+table+".csv");
    		if(f.exists()&&!f.delete())
    			System.err.println("Cannot delete file: "+PATH+File.separator+table+".csv");
    	}
    }
    
    public void createSchema(){
    	System.out.println("Creating database tables");
    	long start=System.currentTimeMillis();
    	// Each table is created in its own try so that one failure, such as a table that already
    	// exists, does not stop the rest.
    	try {
			System.out.println("Creating table organisms: "+createTableOrganism());
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	try {
			System.out.println("Creating table category: "+createTableCategory());
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	try {
			System.out.println("Creating table function: "+createTableFunction());
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	try {
			System.out.println("Creating table cog: "+createTableCog());
		} catch (SQLException e) {
			e.printStackTrace();
		}
    
    	try {
			System.out.println("Creating table protein: "+createTableProtein());
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	try {
			System.out.println("Creating table myva: "+createTableMyva());
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	long end=System.currentTimeMillis();
    	System.out.println("Time elapsed: "+(end-start));
    }
    public void setTableSources() throws SQLException{
    	// Calls the two-argument overload once per table and prints each update count.
    	System.out.println("Set source for table organism: "+setTableSources("organism","cogdb/organism.csv"));
    	System.out.println("Set source for table organism: "+setTableSources("category","cogdb/category.csv"));
    	System.out.println("Set source for table organism: "+setTableSources("function","cogdb/function.csv"));
    	System.out.println("Set source for table organism: "+setTableSources("cog","cogdb/cog.csv"));
    	System.out.println("Set source for table organism: "+setTableSources("protein","cogdb/protein.csv"));
    	System.out.println("Set source for table myva: "+setTableSources("myva","cogdb/myva.csv"));
    	
    }
    public void createIndices() throws SQLException {
    	
    	System.out.println("Creating indices");
    	long start=System.currentTimeMillis();
    	String query=null;
    	// One Statement serves all five indexes; an SQLException on one stops the later ones, and
    	// the statement is closed either way.
    	Statement stm=connection.createStatement();
    	try {
    	
    	query="CREATE INDEX organism_1 ON organism (code)";
    	System.out.println("Creating index for organism on code");
    	stm.executeUpdate(query);
    	query="CREATE INDEX cog_1 ON cog (cog)";
    	System.out.println("Creating index for cog on cog");
    	stm.executeUpdate(query);
    	query="CREATE INDEX protein_1 ON protein (protein)";
    	System.out.println("Creating index for protein on protein");
    	stm.executeUpdate(query);
    	query="CREATE INDEX function_1 ON function (idFunction)";
    	System.out.println("Creating index for function on idFunction");
    	stm.executeUpdate(query);
    	query="CREATE INDEX category_1 ON category (idCategory)";
    	System.out.println("Creating index for category on idCategory");
    	stm.executeUpdate(query);
    	} finally { stm.close(); }
    	 	
    	long end=System.currentTimeMillis();
    	System.out.println("Time elapsed: "+(end-start));
    }
    public void dropTables(){
    	// Each drop has its own try so that one failure does not skip the remaining tables.
    	for(String t: TABLES)
			try {
				dropTable(t);
			} catch (SQLException e) {
				e.printStackTrace();
			}
    }
    public int dropTable(String tableName) throws SQLException{
    	// IF EXISTS lets this run on a fresh database without error; the name is concatenated into
    	// the SQL, so it must be a plain table name such as those in TABLES.
    	String query="DROP TABLE IF EXISTS "+tableName;
    	Statement stm=connection.createStatement();
    	try { return stm.executeUpdate(query); } finally { stm.close(); }
    }
    public int setTableSources( String tableName, String source) throws SQLException{
    	// For organism and cogdb/organism.csv this builds: SET TABLE organism SOURCE
    	// "cogdb/organism.csv;fs=\semi;all_quoted=true".
    	String query="SET TABLE "+tableName+" SOURCE \""+source+";fs="+FS+";all_quoted=true\"";
    	Statement stm=connection.createStatement();
    	try { return stm.executeUpdate(query); } finally { stm.close(); }
    }
 
    private int createTableOrganism() throws SQLException{
    	// code is the primary key, so when parseOrganisms reads a second line with the same code,
    	// that insert fails and is only reported.
    	String query="CREATE MEMORY TABLE organism(idOrganism INTEGER, code VARCHAR(3) PRIMARY KEY, family VARCHAR(50) ,fullname VARCHAR(255))";
    	Statement stm=connection.createStatement();
    	try { return stm.executeUpdate(query); } finally { stm.close(); }
    }
    private int createTableFunction() throws SQLException{
    	String query="CREATE MEMORY TABLE function(idFunction VARCHAR(2) PRIMARY KEY, description VARCHAR(255) , idCategory INTEGER)";
    	Statement stm=connection.createStatement();
    	try { return stm.executeUpdate(query); } finally { stm.close(); }
    }
    private int createTableCategory() throws SQLException{
    	String query="CREATE MEMORY TABLE category(idCategory VARCHAR(2) PRIMARY KEY, description VARCHAR(255))";
    	Statement stm=connection.createStatement();
    	try { return stm.executeUpdate(query); } finally { stm.close(); }
    }
    private int createTableCog() throws SQLException{
    	String query="CREATE MEMORY TABLE cog(cog VARCHAR(15) PRIMARY KEY, function VARCHAR(2) , description VARCHAR(255))";
    	Statement stm=connection.createStatement();
    	try { return stm.executeUpdate(query); } finally { stm.close(); }
    }
    private int createTableProtein() throws SQLException{
    	// protein is the primary key, so a protein listed under a second COG fails to insert and
    	// keeps its first COG.
    	String query="CREATE MEMORY TABLE protein(protein VARCHAR(15) PRIMARY KEY, organism VARCHAR(3) , idCog VARCHAR(15))";
    	Statement stm=connection.createStatement();
    	try { return stm.executeUpdate(query); } finally { stm.close(); }
    }
    private int createTableMyva() throws SQLException{
    	String query="CREATE MEMORY TABLE myva(myva VARCHAR(15), gb VARCHAR(15))";
    	Statement stm=connection.createStatement();
    	try { return stm.executeUpdate(query); } finally { stm.close(); }
    }
   
    
    /**
     * Errors are printed and swallowed so that one duplicate or bad row does not abort the whole
     * file.
     */
    private void saveProtein(String protein, String organism, String idCog) {
		try {
			stmProtein.setString(1, protein);
			stmProtein.setString(2, organism);
			stmProtein.setString(3, idCog);
			stmProtein.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
    private void saveCog(String cog, char function, String description) {
		try {
			stmCog.setString(1, cog);
			// The char becomes a one-letter string to fit the VARCHAR column.
			stmCog.setString(2,""+function);
			stmCog.setString(3, description);
			stmCog.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
    private void saveCategory(int idCategory,String description) {
		try {
			stmCategory.setInt(1,idCategory);
			stmCategory.setString(2, description);
			stmCategory.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
    private void saveFunction(char idFunction,String description, int idCategory) {
		try {
			stmFunction.setString(1,""+idFunction);
			stmFunction.setString(2, description);
			stmFunction.setInt(3,idCategory);
			stmFunction.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
    private void saveOrganism(int idOrganism, String code, String family, String fullname) {
    	String query=null;
		try {	
			stmOrganism.setInt(1, idOrganism);
			stmOrganism.setString(2, code);
			stmOrganism.setString(3, family);
			stmOrganism.setString(4,fullname);
			stmOrganism.executeUpdate();	
		} catch (SQLException ex) {
			System.err.println(query);
			ex.printStackTrace();
		} 
	}
    private void saveMyva(String myva, String gb){
    	try {
			stmMyva.setString(1, myva);
			stmMyva.setString(2, gb);
			stmMyva.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
	/**
	 * Returns idCog from the first matching row, or null when none matches or the query fails;
	 * LIKE makes % and _ in the argument act as wildcards.
	 */
	public String getCogForProtein(String protein) throws SQLException {
		long start=System.currentTimeMillis();
		if(stmCogProtein==null)
			stmCogProtein=connection.prepareStatement("SELECT idCog FROM protein WHERE protein LIKE ?");
		try {
			stmCogProtein.setString(1, protein);
			ResultSet rs=stmCogProtein.executeQuery();
			if(rs.next()){				
				long end=System.currentTimeMillis();
				System.out.println("Time elapsed: "+(end-start));
				return rs.getString(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
				
		long end=System.currentTimeMillis();
		System.out.println("Time elapsed: "+(end-start));
		return null;
	}
	public Connection getConnection(){
		return connection;
	}
	
}
