/*
 * Adds KOG data, read from the database that KOGParser fills, to the rows of a CSV model. The
 * constructor borrows the parser's connection and prepares four lookup statements that the getter
 * methods reuse. searchKogs drives those getters for each row, turning a protein id column into
 * kog, description and GB cells, with a placeholder wherever nothing is found. After shutdown the
 * shared connection can no longer be used.
 */
package com.calvetro.csveditor.model.taxonomy.KOG;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

// -------------------------------------------------
// Class
// -------------------------------------------------

public class KOGSearch {
	// -------------------------------------------------
	// Attributes
	// -------------------------------------------------
	public static final int FILE_NOT_FOUND = -1;
	private Connection connection;
	/**
	 * Prepared in the constructor. The first three are prepared again on demand if they are still
	 * null.
	 */
	private PreparedStatement stmKogKyva, stmKogFunction, stmKogGb, stmGbByKyva;
	private final String queryKyva = "SELECT KOG FROM KOGPROTEIN WHERE PROTEIN LIKE ?";
	private final String queryFunction = "SELECT description FROM kog WHERE kog = ?";
	private final String queryGb = "SELECT KYVA FROM KYVA WHERE GB LIKE ?";
	private final String queryGbByKyva = "SELECT GB FROM KYVA WHERE KYVA LIKE ?";
	public static final String[] COLTYPE = { "Protein names", "gi" };
	/**
	 * Cell text written in place of any value that is missing or empty.
	 */
	private final String NULLSTRING = "--UD--";

	// -------------------------------------------------
	// Constructor
	// -------------------------------------------------
	public KOGSearch() {
		// The parser is created only for its connection. Its constructor throws
		// IllegalStateException if the database can't be opened, and that escapes from here.
		KOGParser kogParser = new KOGParser();
		connection = kogParser.getConnection();
		try {
			stmKogKyva = connection.prepareStatement(queryKyva);
			stmKogFunction = connection.prepareStatement(queryFunction);
			stmKogGb = connection.prepareStatement(queryGb);
			stmGbByKyva = connection.prepareStatement(queryGbByKyva);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	// -------------------------------------------------
	// ID search
	// -------------------------------------------------
	public ArrayList<ArrayList<String>> searchKogs(final ArrayList<ArrayList<String>> csvModel, int column,
			int columnType, final String[] outputColumns, IProgressMonitor monitor) {
		// Adds cells to each row of csvModel in place and returns the same list. The cells always
		// follow the order kog, function, category, GI, whatever order outputColumns uses.
		monitor.beginTask("KOG ID search", csvModel.size());
		boolean showKog = false, showFunction = false, showCategory = false, showAccession = false;
		// Names match case-insensitively, unknown names are ignored, and a repeated name only sets
		// the same flag again.
		for (String outputColumn : outputColumns) {
			if (outputColumn.equalsIgnoreCase("kog")) {
				showKog = true;
			} else if (outputColumn.equalsIgnoreCase("function")) {
				showFunction = true;
			} else if (outputColumn.equalsIgnoreCase("category")) {
				showCategory = true;
			} else if (outputColumn.equalsIgnoreCase("GI")) {
				showAccession = true;
			}
		}
		for (ArrayList<String> l : csvModel) {
			try {
				monitor.subTask(l.get(column));
				String kog = null, accession = null;
				// Type 0 treats the cell as a kyva protein name; any other type treats it as a GB
				// id, which is first mapped to a kyva. The GB accession is looked up only for type
				// 0, so other types always get the placeholder for GI.
				if (columnType == 0) {
					kog = getKogForKyva(l.get(column));
					if (showAccession) {
						accession = getGbByKyva(l.get(column));
					}
				} else {
					kog = getKogForGb(l.get(column));
				}
				System.out.println("kyva[ " + l.get(column) + "]" + kog);

				if (showKog) {
					if (kog == null || kog.isEmpty()) {
						l.add(NULLSTRING);
					} else {
						l.add(kog);
					}
				}
				if (showFunction) {
					String function = getFunctionForKog(kog);
					if (function == null || function.isEmpty()) {
						l.add(NULLSTRING);
					} else {
						l.add(function);
					}
				}
				// Category is never looked up, so this cell is always the placeholder.
				if (showCategory) {
					l.add(NULLSTRING);
				}
				if (showAccession) {
					if (accession == null || accession.isEmpty()) {
						l.add(NULLSTRING);
					} else {
						l.add(accession);
					}
				}
				monitor.worked(1);
			} catch (SQLException e) {

				// Cells added before the failure stay on the row, monitor.worked is skipped for
				// it, and the loop moves to the next row.
				e.printStackTrace();
			}

		}
		monitor.done();
		return csvModel;

	}

	public String getKogForKyva(String protein) throws SQLException {
		if (stmKogKyva == null) {
			stmKogKyva = connection.prepareStatement(queryKyva);
		}
		stmKogKyva.setString(1, protein);
		// LIKE treats % and _ in the argument as wildcards. Only the first matching row is used.
		ResultSet rs = stmKogKyva.executeQuery();
		if (rs.next()) {
			String kog = rs.getString(1);
			rs.close();
			return kog;
		}
		return null;
	}

	public String getKogForGb(String gb) throws SQLException {
		if (stmKogGb == null) {
			stmKogGb = connection.prepareStatement(queryGb);
		}
		stmKogGb.setString(1, gb);
		// Two steps: the GB id is matched in the kyva table, and the kyva from the first matching
		// row is then resolved through getKogForKyva.
		ResultSet rs = stmKogGb.executeQuery();
		if (rs.next()) {
			System.out.println("Hay resultados");
			String kyva = rs.getString(1);
			if (!kyva.isEmpty()) {
				System.out.println("KYVA FOUND: " + kyva);
			}
			rs.close();
			return getKogForKyva(kyva);
		} else {
			System.out.println("NO hay resultados");
		}
		return null;
	}

	public String getFunctionForKog(String kog) throws SQLException {
		// A row without a kog returns null here without querying, and searchKogs then writes the
		// placeholder.
		if (kog == null) {
			return null;
		}
		if (stmKogFunction == null) {
			stmKogFunction = connection.prepareStatement(queryFunction);
		}
		stmKogFunction.setString(1, kog);
		// Returns the description column of the kog table, not the function letter.
		ResultSet rs = stmKogFunction.executeQuery();
		if (rs.next()) {
			String function = rs.getString(1);
			rs.close();
			return function;
		}
		return null;
	}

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
		}
		return null;
	}

	// -------------------------------------------------
	// Getters/Setters
	// -------------------------------------------------

	public Connection getConnection() {
		return connection;
	}

	public void shutdown() throws SQLException {
		Statement stm = connection.createStatement();

		String sql = "SHUTDOWN COMPACT";

		// SHUTDOWN COMPACT closes the HSQLDB database and rewrites its files. Afterwards the
		// shared connection can no longer be used.
		stm.executeUpdate(sql);

	}

}
