/*
 * Looks up COG data for the rows of a CSV model and appends the results as new columns, reading
 * the HSQLDB database that COGParser opens. The constructor prepares five lookup statements on
 * that shared connection, and each getter re-prepares its statement if it is still null.
 * searchCogs picks a lookup path per row: a sequence name is matched directly against the protein
 * table, while a GenBank accession is first mapped to a myva name through the myva table and then
 * matched the same way.
 */
package com.calvetro.csveditor.model.taxonomy.COG;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

public class COGSearch {
	public static final int FILE_NOT_FOUND = -1;
	private Connection connection;
	
	private PreparedStatement stmCogByMyva;
	private PreparedStatement stmMyvaByGb;
	private PreparedStatement stmFunctionByCog;
	private PreparedStatement stmCategoryByCog;
	private PreparedStatement stmGbByMyva;

	private final String queryCogByMyva="SELECT idCog FROM protein WHERE protein LIKE ?";
	private final String queryMyvaByGb="SELECT MYVA FROM MYVA WHERE GB LIKE ?";
	private final String queryFunctionByCog="SELECT DESCRIPTION FROM COG WHERE COG=?";
	private final String queryCategoryByCog="SELECT FUNCTION FROM COG WHERE COG=?";
	private final String queryGbByMyva="SELECT GB FROM MYVA WHERE MYVA LIKE ?";
	
	/**
	 * Index 0 selects lookup by sequence name, index 1 by GenBank accession; searchCogs uses
	 * columnType as an index into this array, so any other value throws.
	 */
	public static final String[] COLTYPE = { "Sequence names", "GenBank Accessions" };

	/**
	 * Open database ready to query
	 */
	public COGSearch() {
		// Constructing the parser opens the database. A failed prepare below leaves that statement
		// null, and the getters re-prepare it lazily.
		COGParser cogParser = new COGParser();
		connection=cogParser.getConnection();
	
		try {
			stmCogByMyva=connection.prepareStatement(queryCogByMyva);
			stmMyvaByGb = connection.prepareStatement(queryMyvaByGb);
			stmFunctionByCog=connection.prepareStatement(queryFunctionByCog);
			stmCategoryByCog=connection.prepareStatement(queryCategoryByCog);
			stmGbByMyva=connection.prepareStatement(queryGbByMyva);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Main search function
	 * @param csvModel List of sequences
	 * @param column index of column containing ids
	 * @param columnType id search type: by sequence name, GenBank accession
	 * @param outputColumns Required output, columns to show as requirement
	 * @param monitor to show progress
	 * @return the same model with the requested columns appended to each row
	 */
	public  ArrayList<ArrayList<String>> searchCogs(ArrayList<ArrayList<String>> csvModel, int column, int columnType, String[] outputColumns, IProgressMonitor monitor) {
		monitor.beginTask("COG ID search",csvModel.size());
		System.out.println("Searching by:"+COLTYPE[columnType]);
		
		boolean showCog=false;
		boolean showFunction=false;
		boolean showCategory=false;
		boolean showAccession=false;
			
		// Names match without regard to case and unknown names are ignored; columns are always
		// appended in the order cog, function, category, accession, whatever order is given.
		for(String s:outputColumns){
			if(s.equalsIgnoreCase("cog")){
				showCog=true;
			}else if(s.equalsIgnoreCase("function")){
				showFunction=true;
			}else if(s.equalsIgnoreCase("category")){
				showCategory=true;
			}else if(s.equalsIgnoreCase("accession")){
				showAccession=true;
			}
		}
		// Number of cells each row gains; requesting cog and function gives 2.
		int added=(showCog?1:0)+(showFunction?1:0)+(showCategory?1:0)+(showAccession?1:0);
		for(ArrayList<String>l:csvModel){
			int width=l.size();
			try {
				monitor.subTask(l.get(column));
				String cog=null;
				String accession=null;
				if(COLTYPE[columnType].compareTo(COLTYPE[0])==0){
					// The accession is looked up only in sequence-name mode, so in GenBank mode
					// the accession cell stays null.
					cog=getCogForMyva(l.get(column));
					if(showAccession)
						accession=getGbByMyva(l.get(column));
				}else if(COLTYPE[columnType].compareTo(COLTYPE[1])==0){
					cog=getCogForGb(l.get(column));
				}
				if(showCog)
					l.add(cog);
				if(showFunction)
					l.add(getFunctionByCog(cog));
				if(showCategory)
					l.add(getCategoryByCog(cog));
				if(showAccession)
					l.add(accession);
				
				monitor.worked(1);
			} catch (SQLException e) {
				e.printStackTrace();
				// Pads a row that failed part way so that every row still grows by added: with
				// width 3 and added 2, a failure after cog was appended leaves size 4, and one
				// null is added. The monitor is not advanced for such a row.
				while(l.size()<width+added)
					l.add(null);
			}
		}	
		monitor.done();
		return csvModel;
	}

	/**
	 * Querying data sets
	 */

	public String getCogForMyva(String myva) throws SQLException {
		if(stmCogByMyva==null){
			stmCogByMyva=connection.prepareStatement(queryCogByMyva);
		}
		stmCogByMyva.setString(1, myva);		
		// The first matching row wins; LIKE lets % and _ in the name act as wildcards.
		ResultSet rs=stmCogByMyva.executeQuery();
		

		if(rs.next()){
			String cog=rs.getString(1);
			rs.close();

			return cog;
		}
		return null;
	}
	public String getCogForGb(String gb) throws SQLException{
		
		if(stmMyvaByGb==null)
			stmMyvaByGb=connection.prepareStatement(queryMyvaByGb);		
		stmMyvaByGb.setString(1, gb);		
		ResultSet rs=stmMyvaByGb.executeQuery();
		

		if(rs.next()){
			System.out.println("Hay resultados");
			String myva=rs.getString(1);
			if(!myva.isEmpty())
				System.out.println("MYVA FOUND: "+myva);
			rs.close();
			// Chains into the sequence-name lookup with the myva name from the first matching row.
			return getCogForMyva(myva);
		}
		System.out.println("NO hay resultados");
		return null;
	}

	/**
	 * Returns the description column of the cog row, which searchCogs appends as the function
	 * cell.
	 */
	public String getFunctionByCog(String cog) throws SQLException{
		if(cog==null)
			return null;
			
		if(stmFunctionByCog==null)
			stmFunctionByCog=connection.prepareStatement(queryFunctionByCog);
		stmFunctionByCog.setString(1, cog);
		
		ResultSet rs=stmFunctionByCog.executeQuery();
		
		if(rs.next()){
			String function=rs.getString(1);
			rs.close();
			return function;
		}	
		return null;
	}
	
	/**
	 * Returns the single function letter stored in cog.function. This statement is re-prepared
	 * if the constructor failed.
	 */
	public String getCategoryByCog(String cog) throws SQLException{
		if(cog==null){
			return null;
		}
		if(stmCategoryByCog==null)
			stmCategoryByCog=connection.prepareStatement(queryCategoryByCog);
		stmCategoryByCog.setString(1, cog);
		
		ResultSet rs=stmCategoryByCog.executeQuery();
		if(rs.next()){
			String category=rs.getString(1);
			rs.close();
			return category;
		}
		return null;
	}
	
	public String getGbByMyva(String myva) throws SQLException{
		if(myva==null)
			return null;
		
		if(stmGbByMyva==null)
			stmGbByMyva=connection.prepareStatement(queryGbByMyva);
		stmGbByMyva.setString(1, myva);
		ResultSet rs=stmGbByMyva.executeQuery();
		if(rs.next()){
			String gb=rs.getString(1);
			rs.close();
			return gb;
		}
		return null;
	}
	
	
	public Connection getConnection(){
		return connection;
	}
	
	
	/**
	 * SHUTDOWN COMPACT closes the HSQLDB database behind the shared connection, so no lookup works
	 * afterwards.
	 */
	public void shutdown() throws SQLException{
		Statement stm=connection.createStatement();
		String sql="SHUTDOWN COMPACT";
		stm.executeUpdate(sql);
	}
}
