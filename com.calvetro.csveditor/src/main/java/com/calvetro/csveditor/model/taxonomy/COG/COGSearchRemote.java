/*
 * Fills COG-related columns of the rows held by a CSV editor by querying a MySQL database over
 * JDBC. The constructor opens one connection and prepares the lookup statements. searchCogs then
 * walks every row and reads an identifier from a chosen column. It resolves that identifier to a
 * COG ID, either directly or through a MYVA code, and optionally to a function text and a GB code,
 * writing each result or a placeholder into the row and refreshing the table on the UI thread.
 * Indexes of changed rows are kept for getAffectedRows, and shutdown closes the shared connection.
 */
package com.calvetro.csveditor.model.taxonomy.COG;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.PreferenceManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class implementation of COG search engine based on a remote databasic.
 * 
 * It generates for each protein id from a csv file, the corresponding COG ID
 * and, optionally, COG ID functions and GI code.
 */
public class COGSearchRemote
{
	public static final int		FILE_NOT_FOUND		= -1;
	/**
	 * Names of the output columns; searchCogs matches them case-insensitively against the
	 * requested outputs, and looks them up in the editor to choose between overwriting a cell and
	 * appending one.
	 */
	public static final String	COLUMN_COG_NAME		= "COG";
	public static final String	COLUMN_FUNCTION_NAME= "COG Function";
	public static final String	COLUMN_GI_NAME		= "GI";

	/**
	 * The single connection behind every statement below; it stays open until shutdown is called.
	 */
	private Connection connection;

	private PreparedStatement stmCogByMyva; // cog ID for each first column element
	private PreparedStatement stmMyvaByGb; //myva code for a gb code
	private PreparedStatement stmFunctionByCog; 
	private PreparedStatement stmCategoryByCog; 
	private PreparedStatement stmGbByMyva; //gb code for a myva code

	private final String queryCogByMyva = "SELECT IDCOG FROM PROTEIN WHERE PROTEIN LIKE ?";
	private final String queryMyvaByGb = "SELECT MYVA FROM MYVA WHERE GB LIKE ?";
	private final String queryFunctionByCog = "SELECT DESCRIPTION FROM COG WHERE COG=?";
	private final String queryCategoryByCog = "SELECT FUNCTION FROM COG WHERE COG=?";
	private final String queryGbByMyva = "SELECT GB FROM MYVA WHERE MYVA LIKE ?"; 

	/**
	 * Indexed by codeColType in searchCogs: index 0 selects lookup by protein (MYVA) name, index 1
	 * lookup by GB code through the MYVA table.
	 */
	public static final String[] COLTYPE = {
			"Protein names",
			"gi"
	};

	private final String	NULLSTRING = "--UD--"; // this string is set when an
													// id was not found in
													// database

	private HashSet<Integer> rowsAffected = new HashSet<Integer>(); // set of
																	// affected
																	// rows by
																	// search
																	// operation
	private ArrayList<ArrayList<String>> model;
	private CSVEditor	csvEditor;

	/**
	 * Current row, held in a field so the anonymous Runnable passed to syncExec can read it.
	 */
	private ArrayList<String> row;

	/**
	 * Rows per progress report; searchCogs sets it to model size divided by 100 when there are
	 * more than 100 rows, otherwise it stays 1.
	 */
	private int stepSize = 1;
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	
	/**
	 * Constructor.
	 * 
	 * @throws SQLException
	 * @throws ClassNotFoundException 
	 */
	public COGSearchRemote( CSVEditor csvEditor )
			throws SQLException, ClassNotFoundException
	{
		this.csvEditor = csvEditor;
		model = (ArrayList) csvEditor.getModel();

		// MySQL connection: set the jdbc driver
		Class.forName( "com.mysql.jdbc.Driver" );
		
		// Driver + URL + USER + PASS
		String url = new StringBuilder("jdbc:mysql://")
		.append(PreferenceManager.getInstance().get("ssh_host",""))
		.append("/")
		.append(PreferenceManager.getInstance().get("DB_COG",""))
		.toString();
		
		connection = DriverManager.getConnection(
				url,
				PreferenceManager.getInstance().get("DB_USER",""),
				PreferenceManager.getInstance().get("DB_PASS",""));
		
		// Each statement is prepared once here and reused for every row; the COG, MYVA and
		// function getters re-prepare theirs only if the field is null.
		stmCogByMyva = connection.prepareStatement( queryCogByMyva );
		stmMyvaByGb = connection.prepareStatement( queryMyvaByGb );
		stmFunctionByCog = connection.prepareStatement( queryFunctionByCog );
		stmCategoryByCog = connection.prepareStatement( queryCategoryByCog );
		stmGbByMyva = connection.prepareStatement( queryGbByMyva );
	}

	/**
	 * Searches the COG of each row element.
	 * A string (MyvaID column) or integer value (GB column) for each row is used as parameter.
	 * The type of the search code is specified by "codeColType". Optionally, it is possible
	 * to search also the corresponding COG function, GB value (find more
	 * about a row starting from the ID code in "codeCol").
	 * 
	 * @param codeCol
	 * @param codeColType
	 * @param outputCol
	 * @param monitor
	 * @return
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public int searchCogs( int			codeCol,
						   int			codeColType,
						   String[]		outputCol,
						   IProgressMonitor monitor )
								throws SQLException, InterruptedException
	{
		try
		{
			// Example: 250 rows give stepSize 2, so worked(2) is reported at rows 0, 2, 4 and so
			// on, adding up to the 250 units of the task.
			if ( model.size() > 100 )
				stepSize = model.size() / 100;

			monitor.beginTask( "COG ID search", model.size() );

			int counter = 0;

			boolean	showCogID = false;
			boolean	showFunction = false;
			boolean	showGiCode = false;
			
			// Reset on each call so getAffectedRows reflects only the latest search.
			rowsAffected = new HashSet<Integer>( );

			// -1 means the editor has no column with that name; the value is then appended to the
			// end of the row instead of set in place.
			int cogColumn = csvEditor.getColumnIndexForName( COLUMN_COG_NAME );
			int functionColumn = csvEditor.getColumnIndexForName( COLUMN_FUNCTION_NAME );
			int giColumn = csvEditor.getColumnIndexForName( COLUMN_GI_NAME );
			
			for (String col : outputCol) {
				if ( col.equalsIgnoreCase(COLUMN_COG_NAME) )
					showCogID = true;
				else if ( col.equalsIgnoreCase(COLUMN_FUNCTION_NAME) )
					showFunction = true;
				else if ( col.equalsIgnoreCase(COLUMN_GI_NAME) )
					showGiCode = true;
			}

			for ( int rowIndex=0; rowIndex<model.size(); rowIndex++ )
			{	
				this.row = model.get( rowIndex );

				String cogID = null;
				String giCode = null;
				
				// A codeColType other than 0 or 1 throws ArrayIndexOutOfBoundsException here. Only
				// the protein-name path fetches a GB code; on the gi path giCode stays null, so a
				// requested GI column receives the placeholder.
				if ( COLTYPE[codeColType].compareTo(COLTYPE[0]) == 0 )
				{
					cogID = getCogForMyva( this.row.get(codeCol) );
					if ( showGiCode )
						giCode = getGbByMyva( this.row.get(codeCol) );
				}
				else if ( COLTYPE[codeColType].compareTo(COLTYPE[1]) == 0 )
				{
					cogID = getCogForGb( this.row.get(codeCol) );
				}

				// When several columns are appended, they land in the order COG, function, GI,
				// because the three blocks below run in that order.
				if ( showCogID )
				{
					if ( cogID != null )
					{
						if ( cogColumn == -1 )
							this.row.add( cogID );
						else
							this.row.set( cogColumn, cogID );

						// Only a found COG ID or a found function marks the row; a found GI code
						// alone does not.
						rowsAffected.add( new Integer(rowIndex) );
					}
					else
					{
						if ( cogColumn == -1 )
							this.row.add( NULLSTRING );
						else
							this.row.set( cogColumn, NULLSTRING );
					}
				}

				if ( showFunction )
				{
					// getFunctionByCog returns null for a null cogID, so a row with no COG also
					// gets the placeholder here.
					String function = getFunctionByCog( cogID );

					if ( function != null )
					{
						if ( functionColumn == -1 )
							this.row.add( function );
						else
							this.row.set( functionColumn, function );

						rowsAffected.add( new Integer(rowIndex) );
					}
					else
					{
						if ( functionColumn == -1 )
							this.row.add( NULLSTRING );
						else
							this.row.set( functionColumn, NULLSTRING );
					}
				}

				if ( showGiCode )
				{
					if ( giCode != null )
					{
						if ( giColumn == -1 )
							this.row.add( giCode );
						else
							this.row.set( giColumn, giCode );
					}
					else
					{
						if ( giColumn == -1 )
							this.row.add( NULLSTRING );
						else
							this.row.set( giColumn, NULLSTRING );
					}
				}

				// syncExec blocks until the viewer update has run on the UI thread, so the next
				// iteration cannot reassign this.row while the Runnable reads it.
				csvEditor.getSite().getShell().getDisplay().syncExec( new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update( COGSearchRemote.this.row, null );
					}
				});
				
				if ( (rowIndex % stepSize) == 0 )
				{
					monitor.worked( stepSize );
					monitor.subTask( "Parsed " + decimalFormat.format( rowIndex ) + " rows of " + decimalFormat.format( model.size() ) );
				}

				// Checked after each row is written, so rows processed before cancelling keep
				// their new values in the model.
				if( monitor.isCanceled() ) throw new InterruptedException();
			}
			
			return counter+1;
		}
		finally
		{
			// Runs on return and on any thrown SQLException or InterruptedException.
			monitor.done();
		}

	}


	
	
	/**
	 * Copies the row indexes in HashSet iteration order, which is not sorted; an empty array means
	 * the last search marked no row.
	 */
	public int[] getAffectedRows()
	{
		int[] affectedRows = new int[ rowsAffected.size() ];
		Iterator<Integer> it = rowsAffected.iterator();
		int counter = 0;
		while ( it.hasNext() )
			affectedRows[ counter++ ] = it.next().intValue();
		
		return affectedRows;
	}


	public String getCogForMyva( String myva )
			throws SQLException
	{
		if ( stmCogByMyva == null )
			stmCogByMyva = connection.prepareStatement( queryCogByMyva );

		// The value is bound as a LIKE pattern, so % or _ in it act as wildcards; only the first
		// matching row is returned.
		stmCogByMyva.setString( 1, myva );
		ResultSet rs = stmCogByMyva.executeQuery();
		if ( rs.next() )
		{
			String cog = rs.getString(1);
			rs.close();
			return cog;
		}

		return null;
			
	}

	public String getCogForGb( String gb )
			throws SQLException
	{
		if ( stmMyvaByGb == null )
			stmMyvaByGb = connection.prepareStatement( queryMyvaByGb );

		stmMyvaByGb.setString( 1, gb );	
		// Two-step lookup: the first MYVA code matching the GB code is passed on to getCogForMyva;
		// no match returns null.
		ResultSet rs = stmMyvaByGb.executeQuery();
		if ( rs.next() )
		{
			String myva = rs.getString(1);
			if ( !myva.isEmpty()  && csvEditor.getDebug() )
				System.out.println( "MYVA FOUND: " + myva );
			
			rs.close();
			return getCogForMyva( myva );
		}

		return null;

	}

	public String getFunctionByCog( String cog )
			throws SQLException
	{
		// Returns null before querying, since searchCogs passes cogID without checking it.
		if ( cog == null )
			return null;
		
		if ( stmFunctionByCog == null )
			stmFunctionByCog = connection.prepareStatement( queryFunctionByCog );

		stmFunctionByCog.setString( 1, cog );		
		ResultSet rs = stmFunctionByCog.executeQuery();
		
		if ( rs.next() )
		{
			String function = rs.getString(1);
			rs.close();
			return function;
		}
		
		return null;
			
	}
	
	public String getCategoryByCog( String cog )
			throws SQLException
	{
		if ( cog == null )
			return null;
		
		// Unlike the lookups above, this statement is never re-prepared when null and relies on
		// the constructor.
		stmCategoryByCog.setString( 1, cog );		
		
		ResultSet rs = stmCategoryByCog.executeQuery();
		
		if ( rs.next() )
		{
			String category = rs.getString(1);
			rs.close();
			return category;
		}
		
		return null;
			
	}
	
	public String getGbByMyva( String myva )
			throws SQLException
	{
		if ( myva == null )
			return null;
		
		stmGbByMyva.setString( 1, myva );		
		ResultSet rs = stmGbByMyva.executeQuery();
		
		if ( rs.next() )
		{
			String gb = rs.getString(1);
			rs.close();
			return gb;
		}
		
		return null;
			
	}
	
	public Connection getConnection()
	{
		return connection;
	}
	
	/**
	 * After the connection is closed, the prepared statements can no longer be executed.
	 */
	public void shutdown()
			throws SQLException
	{
		connection.close();
	}

}
