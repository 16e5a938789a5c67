/*
 * For every row of the editor's model, collects the GO identifiers found in one column, looks up
 * the enzyme codes linked to them with an SQL query through the pipeline query helper, and writes
 * them, joined by semicolons, into the last column. run delegates to searchEnzyme, which walks the
 * rows, updates progress and refreshes each row in the table viewer. getGoCodesFromString extracts
 * the identifiers. getEcByGo runs the queries and caches the results per GO term in mapGoEc, which
 * lives for the whole run, so a term shared by many rows is queried once.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class AddEnzymeCodesByGoHTTPRunnable implements IRunnableWithProgress {

	private final String NULLSTRING = "--UD--";
	public static final int FILE_NOT_FOUND = -1;
	/**
	 * Connection settings are read from the preferences once per instance, with empty defaults.
	 */
	private final String PIPELINE_USER = PreferenceManager.getInstance().get("ssh_user", "");
	private final String PIPELINE_PASS = PreferenceManager.getInstance().get("ssh_password", "");
	private final String DB_NAME = PreferenceManager.getInstance().get("DB_PIPELINE", "");

	private CSVEditor csvEditor;
	private List<String> row;
	private NumberFormat numberFormat = NumberFormat.getInstance();
	/**
	 * startColumn is fixed at construction as the index of the last column, for example 4 for a
	 * table with 5 columns, and receives the results.
	 */
	private int startColumn, column;
	/**
	 * A key whose list is empty marks a term that was queried and returned nothing, so containsKey
	 * keeps it from being queried again.
	 */
	private HashMap<String, ArrayList<String>> mapGoEc = new HashMap<String, ArrayList<String>>();
	private final String queryEcByGo = "SELECT ec2go.ecid, ec2go.ec_desc, ec2go.go FROM ec2go WHERE ec2go.go LIKE ?";

	public AddEnzymeCodesByGoHTTPRunnable(CSVEditor csvEditor, int column) {
		this.csvEditor = csvEditor;
		this.column = column;
		this.startColumn = csvEditor.getColumnCount() - 1;
	}

	/**
	 * Cancellation is rethrown unchanged so callers can tell it apart; every other exception is
	 * wrapped as the interface requires.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			searchEnzyme(monitor);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvocationTargetException(e);
		}
	}

	/*
	 * searching for enzyme code that is associated to the GO terms
	 */
	@SuppressWarnings("unchecked")
	public void searchEnzyme(IProgressMonitor monitor) throws InterruptedException {

		List<List<String>> model = (List<List<String>>) csvEditor.getModel();

		String key;
		List<String> listGos, listEnzymes;
		final int modelLength = model.size();
		int stepBlock, i;
		try {
			// The progress tick falls on every stepBlock-th row; 250 rows give stepBlock 2 and
			// ticks at rows 0, 2, …, 248, and fewer than 100 rows give one tick per row.
			stepBlock = modelLength / 100;

			if (stepBlock < 1) {
				stepBlock = 1;
			}
			monitor.beginTask("Enzyme code search", 100);

			for (i = 0; i < modelLength; i++) {
				// model row
				row = model.get(i);
				// key of the model
				key = row.get(column);

				listGos = getGoCodesFromString(key);

				// get the enzyme codes for the GO terms
				listEnzymes = getEcByGo(listGos);

				// Pads short rows with empty cells; a row of size 3 with startColumn 4 gains cells
				// at indices 3 and 4.
				if (row.size() <= startColumn) {
					for (int j = row.size(); j <= startColumn; j++) {
						row.add("");
					}
				}
				// A row with no enzymes gets an empty cell, so a value left from an earlier run is
				// overwritten.
				if (listEnzymes == null || listEnzymes.size() <= 0) {
					row.set(startColumn, "");
				} else {
					row.set(startColumn, StringUtils.join(listEnzymes, ";"));
				}

				// refresh table viewer
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});

				if (i % stepBlock == 0) {
					monitor.subTask("Parsing row (" + numberFormat.format(i + 1) + "/" + numberFormat.format(modelLength) + ")");
					monitor.worked(1);
				}
				// Checked after each row, so the row being processed is fully written before
				// stopping.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// run wraps this RuntimeException again in an InvocationTargetException.
			throw new RuntimeException(e);
		} finally {
			monitor.done();
		}
	}

	private List<String> getGoCodesFromString(String goCodeText) {

		ArrayList<String> listGoCodes = new ArrayList<String>();
		// Matches "GO:" followed by digits; "GO:0008150; GO:0003674" yields two entries, and text
		// with no match yields an empty list, which clears the target cell.
		Pattern patternGo = Pattern.compile("GO:\\d+");
		Matcher m = patternGo.matcher(goCodeText);
		while (m.find()) {
			listGoCodes.add(m.group().trim());
		}
		return listGoCodes;
	}

	private ArrayList<String> getEcByGo(List<String> goCodes) {
		ArrayList<String> listEnzymes = new ArrayList<String>();
		String v, sql;
		List<List<String>> resultSet;
		for (String go : goCodes) {
			if (!go.isEmpty()) {
				// reuse the enzyme codes of GO terms that were already queried
				if (mapGoEc.containsKey(go)) {
					// Cached codes are merged into the result, skipping duplicates.
					if (mapGoEc.get(go) != null && mapGoEc.get(go).size() > 0) {
						for (String ec : mapGoEc.get(go)) {
							if (ec != null && ec.length() > 0 && !listEnzymes.contains(ec)) {
								listEnzymes.add(ec);
							}
						}
					}
				} else {
					// The GO term fills the query's single placeholder as a string parameter.
					sql = PipelineCommanderQueryUtils.prepareQuery(queryEcByGo, new String[] { go }, new String[] { "s" });
					resultSet = PipelineCommanderQueryUtils.runQuery(PreferenceManager.getInstance(),
							PreferenceManager.getInstance().get("ssh_host", "pipeline-host.example"), PIPELINE_USER, PIPELINE_PASS,
							DB_NAME, sql);
					if (resultSet != null && resultSet.size() >= 0) {
						// The entry is created before the rows are read, so a term without matches
						// is still cached as an empty list.
						if (!mapGoEc.containsKey(go)) {
							mapGoEc.put(go, new ArrayList<String>());
						}
						try {
							// first row of the result set is skipped
							for (int i = 1; i < resultSet.size(); i++) {
								// Only the first selected column, the enzyme id, is taken from
								// each row.
								v = resultSet.get(i).get(0);
								if (v != null && v.length() > 0) {
									mapGoEc.get(go).add(v);
									if (!listEnzymes.contains(v)) {
										listEnzymes.add(v);
									}
								}
							}
						} catch (Exception e) {

						}
					}
				}
			}
		}
		// Codes appear in first-seen order across all terms, each once.
		return listEnzymes;
	}
}
