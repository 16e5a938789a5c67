/*
 * Performs the same row-filling search as the JDBC version, but each lookup is a separate remote
 * call. PipelineCommanderQueryUtils.prepareQuery builds a query string from a template and one
 * string parameter, and runQuery sends it to the host named in preferences, with the user,
 * password and database name read once when the object is created. No connection is held, so there
 * is nothing to close. Each lookup returns null for null or empty input and for an empty or failed
 * result, and searchCogs then writes the "--UD--" placeholder.
 */
package com.calvetro.csveditor.model.taxonomy.COG;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class COGSearchRemoteHTTP {

	public static final int FILE_NOT_FOUND = -1;
	public static final String COLUMN_COG_NAME = "COG";
	public static final String COLUMN_FUNCTION_NAME = "COG Function";
	public static final String COLUMN_GI_NAME = "GI";
	/**
	 * Read by field initializers at construction, so later preference changes reach only new
	 * instances; the host, by contrast, is read again on every query.
	 */
	private final String DB_USER = PreferenceManager.getInstance().get("DB_USER","");
	private final String DB_PASSWORD = PreferenceManager.getInstance().get("DB_PASS","");
	private final String DB_NAME = PreferenceManager.getInstance().get("DB_COG","");

	private final String queryCogByMyva = "SELECT IDCOG FROM PROTEIN WHERE PROTEIN LIKE ?";
	private final String queryMyvaByGb = "SELECT MYVA FROM MYVA WHERE GB LIKE ?";
	private final String queryFunctionByCog = "SELECT DESCRIPTION FROM COG WHERE COG=?";
	private final String queryCategoryByCog = "SELECT FUNCTION FROM COG WHERE COG=?";
	private final String queryGbByMyva = "SELECT GB FROM MYVA WHERE MYVA LIKE ?";
	
	/**
	 * Indexed by codeColType: 0 looks up by protein (MYVA) name, 1 by GB code through the MYVA
	 * table.
	 */
	public static final String[] COLTYPE = { "Protein names", "gi" };

	private final String NULLSTRING = "--UD--"; // this string is set when an
												// id was not found in
												// database

	private Set<Integer> rowsAffected = new HashSet<Integer>(); // set of
																																	// affected
	// rows by
	// search operation
	private List<List<String>> model;
	private CSVEditor csvEditor;

	/**
	 * Current row, read by the Runnable passed to syncExec.
	 */
	private List<String> row;

	private int stepSize = 1;
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");

	/**
	 * Constructor.
	 */
	public COGSearchRemoteHTTP(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		model = (List) csvEditor.getModel();

	}

	/**
	 * Searches the COG of each row element. A
	 * string (MyvaID column) or integer value (GB column) for each row is used
	 * as parameter. The type of the search code is specified by "codeColType".
	 * Optionally, it is possible to search also the corresponding COG function,
	 * GB value (find more about a row starting from the ID code in "codeCol").
	 *
	 * @param codeCol
	 * @param codeColType
	 * @param outputCol
	 * @param monitor
	 * @return
	 * @throws InterruptedException
	 */
	public int searchCogs(int codeCol, int codeColType, String[] outputCol, IProgressMonitor monitor)
			throws InterruptedException {
		try {
			// With 1,000 rows stepSize is 10: worked(10) is called at rows 0, 10, … 990, one
			// hundred reports adding up to 1,000.
			if (model.size() > 100)
				stepSize = model.size() / 100;

			monitor.beginTask("COG ID search", model.size());

			int counter = 0;

			boolean showCogID = false;
			boolean showFunction = false;
			boolean showGiCode = false;

			rowsAffected = new HashSet<Integer>();

			// -1 means the editor has no such column; values are then appended to the row rather
			// than set.
			int cogColumn = csvEditor.getColumnIndexForName(COLUMN_COG_NAME);
			int functionColumn = csvEditor.getColumnIndexForName(COLUMN_FUNCTION_NAME);
			int giColumn = csvEditor.getColumnIndexForName(COLUMN_GI_NAME);

			for (String col : outputCol) {
				if (col.equalsIgnoreCase(COLUMN_COG_NAME))
					showCogID = true;
				else if (col.equalsIgnoreCase(COLUMN_FUNCTION_NAME))
					showFunction = true;
				else if (col.equalsIgnoreCase(COLUMN_GI_NAME))
					showGiCode = true;
			}

			for (int rowIndex = 0; rowIndex < model.size(); rowIndex++) {
				this.row = model.get(rowIndex);

				String cogID = null;
				String giCode = null;

				// A codeColType outside 0..1 throws ArrayIndexOutOfBoundsException. GI codes are
				// fetched only on the protein-name path, so on the gi path a requested GI column
				// gets the placeholder.
				if (COLTYPE[codeColType].compareTo(COLTYPE[0]) == 0) {
					cogID = getCogForMyva(this.row.get(codeCol));
					if (showGiCode)
						giCode = getGbByMyva(this.row.get(codeCol));
				} else if (COLTYPE[codeColType].compareTo(COLTYPE[1]) == 0) {
					cogID = getCogForGb(this.row.get(codeCol));
				}

				if (showCogID) {
					if (cogID != null) {
						if (cogColumn == -1)
							this.row.add(cogID);
						else
							this.row.set(cogColumn, cogID);

						// Rows count as affected only for a found COG or function, not for a GI
						// code.
						rowsAffected.add(new Integer(rowIndex));
					} else {
						if (cogColumn == -1)
							this.row.add(NULLSTRING);
						else
							this.row.set(cogColumn, NULLSTRING);
					}
				}

				if (showFunction) {
					String function = getFunctionByCog(cogID);

					if (function != null) {
						if (functionColumn == -1)
							this.row.add(function);
						else
							this.row.set(functionColumn, function);

						rowsAffected.add(new Integer(rowIndex));
					} else {
						if (functionColumn == -1)
							this.row.add(NULLSTRING);
						else
							this.row.set(functionColumn, NULLSTRING);
					}
				}

				if (showGiCode) {
					if (giCode != null) {
						if (giColumn == -1)
							this.row.add(giCode);
						else
							this.row.set(giColumn, giCode);
					} else {
						if (giColumn == -1)
							this.row.add(NULLSTRING);
						else
							this.row.set(giColumn, NULLSTRING);
					}
				}

				// syncExec waits for the viewer update, so the row field does not change while the
				// Runnable reads it.
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(COGSearchRemoteHTTP.this.row, null);
					}
				});

				if ((rowIndex % stepSize) == 0) {
					monitor.worked(stepSize);
					monitor.subTask("Parsed " + decimalFormat.format(rowIndex) + " rows of "
							+ decimalFormat.format(model.size()));
				}

				// Rows handled before cancelling stay modified in the model.
				if (monitor.isCanceled())
					throw new InterruptedException();
			}

			return counter + 1;
		} finally {
			monitor.done();
		}

	}

	/**
	 * Indexes come out in HashSet iteration order, not ascending.
	 */
	public int[] getAffectedRows() {
		int[] affectedRows = new int[rowsAffected.size()];
		Iterator<Integer> it = rowsAffected.iterator();
		int counter = 0;
		while (it.hasNext())
			affectedRows[counter++] = it.next().intValue();

		return affectedRows;
	}

	public String getCogForMyva(String myva) {

		if ( myva == null || myva.length() == 0 )
			return null;

		// The single "s" entry pairs with the single parameter value; how that value is placed in
		// the query depends on prepareQuery.
		String query = PipelineCommanderQueryUtils.prepareQuery(queryCogByMyva, new String[] { myva },
				new String[] { "s" });

		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASSWORD,
				DB_NAME, query);

		// Reads the first cell of the list at index 1, not index 0; a result holding only one
		// list, or an empty row, throws and is caught, returning null.
		if ( resultSet == null || resultSet.size() == 0 )
			return null;
		else
			try {
				return resultSet.get(1).get(0);
			} catch (Exception e) {
				return null;
			}

	}

	public String getCogForGb(String gb) {

		if (gb == null || gb.length() == 0)
			return null;

		String query = PipelineCommanderQueryUtils.prepareQuery(queryMyvaByGb, new String[] { gb },
				new String[] { "s" });

		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host",""), DB_USER,
				DB_PASSWORD, DB_NAME, query);

		try {
			// A null result throws inside the try and is caught; otherwise the first MYVA code is
			// passed on, and getCogForMyva returns null for an empty one.
			return getCogForMyva(resultSet.get(1).get(0));
		} catch (Exception e) {
			return null;
		}

	}

	public String getFunctionByCog(String cog) {
		if (cog == null || cog.length() == 0)
			return null;

		String query = PipelineCommanderQueryUtils.prepareQuery(queryFunctionByCog, new String[] { cog },
				new String[] { "s" });
		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host",""), DB_USER,
				DB_PASSWORD, DB_NAME, query);

		try {
			// Same index-1 read; any failure yields null, so the caller cannot tell a query error
			// from a COG without a description.
			return resultSet.get(1).get(0);
		} catch (Exception e) {
			return null;
		}

	}

	public String getCategoryByCog(String cog) {
		if (cog == null || cog.length() == 0)
			return null;

		// Reads the FUNCTION column of the COG table, whereas getFunctionByCog reads DESCRIPTION.
		String query = PipelineCommanderQueryUtils.prepareQuery(queryCategoryByCog, new String[] { cog },
				new String[] { "s" });
		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host",""), DB_USER,
				DB_PASSWORD, DB_NAME, query);

		try {
			return resultSet.get(1).get(0);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * searchCogs calls this only when GI output is requested on the protein-name path.
	 */
	public String getGbByMyva(String myva) {
		if (myva == null || myva.length() == 0)
			return null;

		String query = PipelineCommanderQueryUtils.prepareQuery(queryGbByMyva, new String[] { myva },
				new String[] { "s" });
		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host",""), DB_USER,
				DB_PASSWORD, DB_NAME, query);

		try {
			return resultSet.get(1).get(0);
		} catch (Exception e) {
			return null;
		}

	}
}
