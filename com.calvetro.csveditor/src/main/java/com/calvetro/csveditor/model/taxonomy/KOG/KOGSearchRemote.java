package com.calvetro.csveditor.model.taxonomy.KOG;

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
 * Class that prepares a query for the KOG databases and returns the results.
 *
 */
public class KOGSearchRemote {

	public static final int FILE_NOT_FOUND = -1;
	public static final String COLUMN_KOG_NAME = "KOG";
	public static final String COLUMN_FUNCTION_NAME = "KOG Function";
	public static final String COLUMN_GI_NAME = "GI";
	// Database connection
	private Connection connection;
	// Prepared Statements. Avoid SQL injection
	private PreparedStatement stmKogKyva;
	private PreparedStatement stmKogFunction;
	private PreparedStatement stmKogGb;
	private PreparedStatement stmGbByKyva;
	private final String queryKyva = "SELECT KOG FROM KOGPROTEIN WHERE PROTEIN LIKE ?";
	private final String queryFunction = "SELECT DESCRIPTION FROM KOG WHERE KOG LIKE ?";

	private final String queryGb = "SELECT KYVA FROM KYVA WHERE GB LIKE ?";
	private final String queryGbByKyva = "SELECT GB FROM KYVA WHERE KYVA LIKE ?";

	public static final String[] COLTYPE = {"Sequence names", "GenBank accessions"};

	private HashSet<Integer> rowsAffected = new HashSet<Integer>();

	private CSVEditor csvEditor;
	private ArrayList<ArrayList<String>> model;
	private ArrayList<String> row;

	private boolean debug = false;

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");

	private int stepSize = 1;
	/**
	 * 
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public KOGSearchRemote(CSVEditor csvEditor) throws ClassNotFoundException, SQLException {
		this.csvEditor = csvEditor;
		this.model = (ArrayList) csvEditor.getModel();
		this.debug = csvEditor.getDebug();
		// Loads the MySQL driver class so DriverManager can find it. It throws
		// ClassNotFoundException if the driver is not on the classpath.
		Class.forName("com.mysql.jdbc.Driver");
		// Host, database, user and password all come from preferences, and each one defaults to an
		// empty string.
		connection = DriverManager.getConnection("jdbc:mysql://" + PreferenceManager.getInstance().get("ssh_host", "") + "/" + PreferenceManager.getInstance().get("DB_KOG", ""), PreferenceManager.getInstance().get("DB_USER", ""),
				PreferenceManager.getInstance().get("DB_PASS", ""));
		// All four statements are prepared once here and reused for every row. Each lookup only
		// rebinds parameter 1.
		stmKogKyva = connection.prepareStatement(queryKyva);
		stmKogFunction = connection.prepareStatement(queryFunction);
		stmKogGb = connection.prepareStatement(queryGb);
		stmGbByKyva = connection.prepareStatement(queryGbByKyva);
	}
	
	/**
	 * This is the main part of the program. Goes through the data and search the
	 * values in the database (remote).
	 * 
	 * @param column
	 *            column with the required data.
	 * @param columnType
	 *            type of the column. If 0, we have a list of protein ids. If 1, we
	 *            have a list of genbank ids
	 * @param outputColumns
	 *            names of the columns where we will display the results. If the
	 *            columns are not found it will create them. If the names are not
	 *            recognized as valid, they will be ignored.
	 * @param monitor
	 *            Information to be updated on the main progress bar.
	 * @return Total number of rows.
	 * @throws SQLException
	 *             Connection exception
	 */
	public int searchKogs(int column, int columnType, String[] outputColumns, IProgressMonitor monitor) throws SQLException {
		try {
			// Progress is reported in steps of about one percent. For 250 rows stepSize is 2, so
			// worked(2) runs on every even row and the total reaches the 250 given to beginTask.
			// With 100 rows or fewer the step stays 1.
			if(this.model.size() > 100) {
				this.stepSize = this.model.size() / 100;
			}
			monitor.beginTask("KOG ID search", this.model.size());
			rowsAffected = new HashSet<Integer>();
			boolean showKog = false, showFunction = false, showGi = false;
			// Check if required columns exist
			int columnKogIndex = csvEditor.getColumnIndexForName(KOGSearchRemote.COLUMN_KOG_NAME);
			int columnFunctionIndex = csvEditor.getColumnIndexForName(KOGSearchRemote.COLUMN_FUNCTION_NAME);
			int columnGiIndex = csvEditor.getColumnIndexForName(KOGSearchRemote.COLUMN_GI_NAME);

			for (String s : outputColumns) {
				if (s.equalsIgnoreCase(KOGSearchRemote.COLUMN_KOG_NAME)) {
					showKog = true;
				} else if (s.equalsIgnoreCase(KOGSearchRemote.COLUMN_FUNCTION_NAME)) {
					showFunction = true;
				} else if (s.equalsIgnoreCase(KOGSearchRemote.COLUMN_GI_NAME)) {
					showGi = true;
				}
			}

			String kog = null;
			String accession = null;
			// Go through every row
			int counter = 0;
			for (int i = 0; i < model.size(); i++) {
				row = model.get(i);
				if (monitor.isCanceled()) {
					// Cancelling returns the number of rows already processed. Those rows keep the
					// values written to them.
					return counter;
				}
				// column / columnType
				kog = accession = null;
				// Type 0 is looked up directly as a protein id, and any other type as a GenBank
				// accession. GI is fetched only for type 0, so for accession input the GI column
				// always gets "--UD--".
				if (columnType == 0) {
					kog = getKogForKyva(row.get(column));
					if (showGi) {
						accession = getGbByKyva(row.get(column));
					}
				} else {
					kog = getKogForGb(row.get(column));
				}

				if (debug) {
					System.out.println("kyva[" + row.get(column) + "]" + kog);
				}

				// A missing column (index -1) is appended to the end of the row, so new columns
				// appear in the order KOG, function, GI. An existing column is overwritten, with
				// "--UD--" when nothing was found.
				if (showKog) {
					if (kog != null && !kog.isEmpty()) {
						if (columnKogIndex == -1) {
							row.add(kog);
						} else {
							row.set(columnKogIndex, kog);
						}
						// counter equals i, so this records the row's model index. A row where
						// only the GI was found is not recorded.
						rowsAffected.add(new Integer(counter));
					} else {
						if (columnKogIndex == -1) {
							row.add("--UD--");
						} else {
							row.set(columnKogIndex, "--UD--");
						}
					}
				}
				if (showFunction) {
					// The function is looked up from kog even when the KOG column is not shown. A
					// null kog gives "--UD--" here.
					String function = getFunctionForKog(kog);
					if (function != null && !function.isEmpty()) {
						if (columnFunctionIndex == -1) {
							row.add(function);
						} else {
							row.set(columnFunctionIndex, function);
						}
						rowsAffected.add(new Integer(counter));
					} else {
						if (columnFunctionIndex == -1) {
							row.add("--UD--");
						} else {
							row.set(columnFunctionIndex, "--UD--");
						}
					}
				}
				if (showGi) {
					if (accession != null && !accession.isEmpty()) {
						if (columnGiIndex == -1) {
							row.add(accession);
						} else {
							row.set(columnGiIndex, accession);
						}
					} else {
						if (columnGiIndex == -1) {
							row.add("--UD--");
						} else {
							row.set(columnGiIndex, "--UD--");
						}
					}
				}

				// syncExec blocks until the UI thread has refreshed the row. Because of this, the
				// next iteration cannot reassign the shared row field before run reads it.
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
		            @Override
		            public void run() {
		            	csvEditor.getTableViewer().update(row, null);

		            } 
		        });
				if(i % this.stepSize == 0) {
					monitor.worked(this.stepSize);
					// The format groups digits, so 12345 shows as "12,345" in an English locale.
					monitor.subTask("Parsed row " + decimalFormat.format(i) + " of " + decimalFormat.format(model.size()));
				}
				counter++;
			}
			return counter;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Get affected rows
	 *
	 * @return Get indexes of all the rows found.
	 */
	public int[] getAffectedRows() {
		// Indexes come out in HashSet iteration order, which is not guaranteed to be ascending.
		int[] aff = new int[rowsAffected.size()];
		Iterator it = rowsAffected.iterator();
		int counter = 0;
		while (it.hasNext()) {
			Integer in = (Integer) it.next();
			aff[counter++] = in.intValue();
		}
		return aff;
	}

	/**
	 * Get KOG for KYVA
	 *
	 * @param protein
	 *            Look for an ID on KYVA -- SRC:X
	 * 
	 * @return Corresponding KOG (ej: KOG1111)
	 */
	public String getKogForKyva(String protein) throws SQLException {
		if(this.stmKogKyva == null) {
			this.stmKogKyva = connection.prepareStatement(queryKyva);
		}
		stmKogKyva.setString(1, protein);
		// LIKE treats % and _ in the id as wildcards. Only the first matching row is used.
		ResultSet rs = stmKogKyva.executeQuery();
		if (rs.next()) {
			String kog = rs.getString(1);
			rs.close();
			return kog;
		}
		return null;
	}

	/**
	 * Get KOG for GB
	 * 
	 * @param gb
	 *            GB to look for
	 * @return String with the KOG value, otherwise null
	 * @throws SQLException
	 */
	public String getKogForGb(String gb) throws SQLException {
		if(this.stmKogGb == null) {
			this.stmKogGb = connection.prepareStatement(queryGb);
		}
		// This is a two-step lookup: the accession gives a KYVA value, which getKogForKyva then
		// maps to a KOG. The result is null when no KYVA row matches.
		stmKogGb.setString(1, gb);
		ResultSet rs = stmKogGb.executeQuery();
		if (rs.next()) {
			if (debug) {
				System.out.println("Hay resultados");
			}
			String kyva = rs.getString(1);
			if (!kyva.isEmpty() && debug) {
				System.out.println("KYVA FOUND: " + kyva);
			}
			rs.close();
			return getKogForKyva(kyva);
		} else {
			if (debug) {
				System.out.println("NO hay resultados");
			}
			return null;
		}
	}

	/**
	 * Get function for KOG
	 *
	 * @param kog
	 *            Given some KOG (0000), search description
	 * @return Description, aka function
	 * @throws SQLException
	 */
	public String getFunctionForKog(String kog) throws SQLException {
		// A null kog returns null without running a query.
		if (kog == null) {
			return null;
		}
		// Prepared stements to avoid attacks with SQL
		if(this.stmKogFunction == null) {
			this.stmKogFunction = connection.prepareStatement(queryFunction);
		}
		stmKogFunction.setString(1, kog);
		ResultSet rs = stmKogFunction.executeQuery();
		if (rs.next()) {
			String function = rs.getString(1);
			rs.close();
			return function;
		} else {
			return null;
		}

	}

	/**
	 * Get GB for Kyva
	 * 
	 * @param kyva
	 *            Stirng to look for
	 * @return String, is found. Otherwise null
	 * @throws SQLException
	 */
	public String getGbByKyva(String kyva) throws SQLException {
		if (kyva == null) {
			return null;
		}
		stmGbByKyva.setString(1, kyva);
		ResultSet rs = stmGbByKyva.executeQuery();
		if (rs.next()) {
			String gb = rs.getString(1);
			rs.close();
			return gb;
		} else {
			return null;
		}

	}

	/**
	 * Get connection
	 * 
	 * @return Connection to MySQL database
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Shutdown
	 *
	 * @throws SQLException
	 *             Error shutting down database
	 */
	public void shutdown() throws SQLException {
		// Close db connection
		connection.close();
	}

}
