package com.calvetro.csveditor.model.pipeline;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Execute the request to convert existing CSV data to associated data in the
 * Interpro database.
 * 
 * The result is a list of semicolon-separated data in a unique
 * string data stored in a table cell.
 */
public class InterproDBRunnable implements IRunnableWithProgress {

	public static final String INPUT_FORMAT_IPR = "IPR";
	public static final String INPUT_FORMAT_GO = "GO";
	public static final String INPUT_FORMAT_UNIPROT = "UNIPROT";

	private CSVEditor csvEditor;
	private List<List<String>> model;
	private List<String> row;
	private int fromColumnIndex;
	private int toColumnIndex;
	private String fromColumnType;
	private String toColumnName;
	/** List of interpro databases to keep */
	private List<InterproDatabaseID> listDatabases;
	
	/**
	 * LIKE with a bound parameter, so '%' or '_' inside a token act as wildcards.
	 */
	private final String QUERY_INTERPRO = "SELECT DISTINCT `fam` FROM `protein2ipr` WHERE `interpro` LIKE ?";

	/**
	 * Constructor
	 * @param csvEditor The csv editor to refresh during the conversion
	 * @param model Content of the worksheet
	 * @param fromColumnIndex Index of the column containing "from" identifiers, those used
	 * as the reference for conversion
	 * @param fromColumnType Type of the "from" column (IPR, GO or UNIPROT)
	 * @param toColumnIndex Index of the column to fill
	 * @param toColumnName Name of the result column to create
	 * @param listDatabases List of databases to keep for the conversion (PFAM, HAMAP, ProDom...)
	 * @param user User name for database access
	 * @param password Password for database access
	 * @param database Database name for database access
	 */
	public InterproDBRunnable(CSVEditor csvEditor, 
			List<List<String>> model,
			int fromColumnIndex,
			String fromColumnType,
			int toColumnIndex,
			String toColumnName,
			List<InterproDatabaseID> listDatabases,
			String user, String password, String database) {
		this.csvEditor = csvEditor;
		this.model = model;
		this.fromColumnIndex = fromColumnIndex;
		this.fromColumnType = fromColumnType;
		this.toColumnIndex = toColumnIndex;
		this.toColumnName = toColumnName;
		this.listDatabases = listDatabases;
		
		this.user = user;
		this.password = password;
		this.database = database;

	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
	InterruptedException {

		
			runWithInterpro(monitor);
		

	}

	public void runWithInterpro(IProgressMonitor monitor) throws InterruptedException {
		int progress = 0;

		try {
			monitor.beginTask("InterPro", this.model.size());
			monitor.subTask("Scanning InterPro database");

			// Each source cell is split on ';'. Every token that is not blank is queried as split,
			// surrounding spaces included.
			while (progress < this.model.size()) {

				row = model.get(progress);
				// Data to convert and save
				
				String cell = row.get(fromColumnIndex);
				// Matches are joined with a trailing ';', so two matches a and b give "a;b;". A
				// null or empty cell, or no match at all, writes "--UD--" instead.
				StringBuilder buffer = new StringBuilder();
				if (cell != null) {
					if (cell.length() > 0) {
						// Interpro with semicolons
						String[] tokens = cell.split(";");
						for (String token : tokens) {
							if (token.trim().length() <= 0)
								continue;
							// Convert IPR to FAM
							List<String> matches = getDataForInterpro(token, listDatabases);
							for (String match : matches) {
								buffer.append(match+";");
							}
						}
						
					}
				}

				// Now display the data into the chosen column
				if (buffer.toString().length() > 0)
					row.set(toColumnIndex, buffer.toString());
				else
					row.set(toColumnIndex, "--UD--");

				// Update the view
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					// syncExec blocks this thread until the update has run, so the row field still
					// holds the current row when it is read.
					@Override
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});

				monitor.worked(1);

				// Row done
				progress++;

				// Stop if the operation has been cancelled
				if (monitor.isCanceled()) {
					// Checked only after the row is written and counted, so a cancelled run leaves
					// earlier rows converted.
					throw new InterruptedException();
				}

			}
		} finally {
			monitor.done();
		}
	}

	public void runWithGo() {
		
	}

	public void runWithUniprot() {
		
	}

	/**
	 * Obtain the list of data which corresponds to an Interpro name
	 * @param interpro The interpro name/id to convert
	 * @return List of associated information
	 */
	public List<String> getDataForInterpro(String interpro) {
		List<String> listMatches = new ArrayList<String>();
	
		// Run query now to get data
		List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery(
				PreferenceManager.getInstance().get("ssh_host", ""), 
				user, password, database, 
				PipelineCommanderQueryUtils.prepareQuery(QUERY_INTERPRO, 
						new String[] {interpro}, new String[] {"s"}));
		
		// Row 0 of the result is skipped as a header, and only the first column of each row is
		// kept.
		for (int i = 1; i < resultSet.size(); i++) {
			List<String> row = resultSet.get(i);
			listMatches.add(row.get(0));
		}
		
		return listMatches;
	}

	/**
	 * Get data corresponding to an Interpro string and keep only specific databases
	 * @param interpro The interpro string to translate
	 * @param listDb The database to keep
	 * @return The list of matching data located in the databases to keep
	 */
	public List<String> getDataForInterpro(String interpro, List<InterproDatabaseID> listDb) {
		List<String> listMatches = getDataForInterpro(interpro);
		
		// A null or empty listDb keeps every match.
		if (listDb == null || listDb.size() == 0)
			return listMatches;
		
		// Otherwise remove unwanted id
		List<String> listFiltered = new ArrayList<String>();
		
		for (String match : listMatches) {
			for (InterproDatabaseID db : listDb) {
				// A match is added once for each listed prefix it starts with, so a database
				// listed twice doubles it.
				if (match.startsWith(db.getId())) {
					listFiltered.add(match);
				}
			}
		}
		
		return listFiltered;
	}

	// Database access info
	private String user;
	private String password;
	private String database;
}
