package com.calvetro.csveditor.model.taxonomy.KOG;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class that prepares a query for the KOG databases and returns the results.
 *
 */
public class KOGSearchRemoteHTTP {

	public static final int FILE_NOT_FOUND = -1;
	public static final String COLUMN_KOG_NAME = "KOG";
	public static final String COLUMN_FUNCTION_NAME = "KOG Function";
	public static final String COLUMN_GI_NAME = "GI";
	// Database connection
	private final String DB_USER = PreferenceManager.getInstance().get("DB_USER", "");
	private final String DB_PASSWORD = PreferenceManager.getInstance().get("DB_PASS", "");
	private final String DB_NAME = PreferenceManager.getInstance().get("DB_KOG", "");
	private final String queryKyva = "SELECT KOG FROM KOGPROTEIN WHERE PROTEIN LIKE ?";
	private final String queryFunction = "SELECT DESCRIPTION FROM KOG WHERE KOG LIKE ?";

	private final String queryGb = "SELECT KYVA FROM KYVA WHERE GB LIKE ?";
	private final String queryGbByKyva = "SELECT GB FROM KYVA WHERE KYVA LIKE ?";

	public static final String[] COLTYPE = {"Sequence names", "GenBank accessions"};

	private Set<Integer> rowsAffected = new HashSet<Integer>();

	private CSVEditor csvEditor;
	private List<List<String>> model;
	private List<String> row;

	private boolean debug = false;

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");

	private int stepSize = 1;

	/**
	 * No connection is opened here. Each lookup runs its own query through
	 * PipelineCommanderQueryUtils.
	 */
	public KOGSearchRemoteHTTP(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		this.model = (List) csvEditor.getModel();
		this.debug = csvEditor.getDebug();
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
	 */
	public int searchKogs(int column, int columnType, String[] outputColumns, IProgressMonitor monitor) {
		try {
			// Same one-percent step as the JDBC version: for 250 rows, worked(2) runs on every
			// even row.
			if(this.model.size() > 100) {
				this.stepSize = this.model.size() / 100;
			}
			monitor.beginTask("KOG ID search", this.model.size());
			rowsAffected = new HashSet<Integer>();
			boolean showKog = false, showFunction = false, showGi = false;
			// Check if required columns exist
			int columnKogIndex = csvEditor.getColumnIndexForName(KOGSearchRemoteHTTP.COLUMN_KOG_NAME);
			int columnFunctionIndex = csvEditor.getColumnIndexForName(KOGSearchRemoteHTTP.COLUMN_FUNCTION_NAME);
			int columnGiIndex = csvEditor.getColumnIndexForName(KOGSearchRemoteHTTP.COLUMN_GI_NAME);

			for (String s : outputColumns) {
				if (s.equalsIgnoreCase(KOGSearchRemoteHTTP.COLUMN_KOG_NAME)) {
					showKog = true;
				} else if (s.equalsIgnoreCase(KOGSearchRemoteHTTP.COLUMN_FUNCTION_NAME)) {
					showFunction = true;
				} else if (s.equalsIgnoreCase(KOGSearchRemoteHTTP.COLUMN_GI_NAME)) {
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
					return counter;
				}
				// column / columnType
				kog = accession = null;
				// Type 0 is a protein id and anything else is an accession. GI is fetched only for
				// type 0, so accession input always writes "--UD--" to the GI column.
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

				if (showKog) {
					if (kog != null && !kog.isEmpty()) {
						// A missing column is appended, in the order KOG, function, GI. An
						// existing one is overwritten, with "--UD--" when nothing was found.
						if (columnKogIndex == -1) {
							row.add(kog);
						} else {
							row.set(columnKogIndex, kog);
						}
						// counter equals i, so this is the row's model index. A GI-only hit is not
						// recorded.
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

				// syncExec waits for the UI refresh, so the shared row field is still this row
				// when run reads it.
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
		            @Override
		            public void run() {
		            	csvEditor.getTableViewer().update(row, null);

		            }
		        });
				if(i % this.stepSize == 0) {
					monitor.worked(this.stepSize);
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
	public String getKogForKyva(String protein) {
		// A null or empty id returns null without running a query, so blank cells end up as
		// "--UD--".
		if(protein == null || protein.length() == 0) {
			return null;
		}
		String query = PipelineCommanderQueryUtils.prepareQuery(this.queryKyva, new String[]{protein},
				new String[]{"s"});
		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), this.DB_USER, this.DB_PASSWORD, this.DB_NAME, query);
		try {
			// This reads the first field of the row at index 1, not 0. Any exception, such as a
			// short result or a failed run, becomes null.
			return resultSet.get(1).get(0);
		}catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Get KOG for GB
	 *
	 * @param gb
	 *            GB to look for
	 * @return String with the KOG value, otherwise null
	 */
	public String getKogForGb(String gb) {
		if(gb == null || gb.length() == 0) {
			return null;
		}
		String query = PipelineCommanderQueryUtils.prepareQuery(this.queryGb, new String[]{gb},
				new String[]{"s"});
		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), this.DB_USER, this.DB_PASSWORD, this.DB_NAME, query);
		try {
			// The KYVA found for the accession is resolved to a KOG by a second query.
			String kyva = resultSet.get(1).get(0);
			return this.getKogForKyva(kyva);
		}catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Get function for KOG
	 *
	 * @param kog
	 *            Given some KOG (0000), search description
	 * @return Description, aka function
	 */
	public String getFunctionForKog(String kog) {
		if(kog == null || kog.length() == 0) {
			return null;
		}
		String query = PipelineCommanderQueryUtils.prepareQuery(this.queryFunction, new String[]{kog},
				new String[]{"s"});
		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), this.DB_USER, this.DB_PASSWORD, this.DB_NAME, query);
		try {
			return resultSet.get(1).get(0);
		}catch(Exception ex) {
			return null;
		}

	}

	/**
	 * Get GB for Kyva
	 *
	 * @param kyva
	 *            Stirng to look for
	 * @return String, is found. Otherwise null
	 */
	public String getGbByKyva(String kyva) {
		if(kyva == null || kyva.length() == 0) {
			return null;
		}
		String query = PipelineCommanderQueryUtils.prepareQuery(this.queryGbByKyva, new String[]{kyva},
				new String[]{"s"});
		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance().get("ssh_host", ""), this.DB_USER, this.DB_PASSWORD, this.DB_NAME, query);
		try {
			return resultSet.get(1).get(0);
		}catch(Exception ex) {
			return null;
		}
	}

}
