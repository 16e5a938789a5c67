package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowCheck;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * 
 *         This class takes a List object of List<Integer> that contains lists
 *         of integers referring to the model indices. The model indices are
 *         those of all rows (even those not visible in table viewer)
 * 
 */
public class CsvCheckRowsMultipleRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;
	private String[] taskList;
	private boolean[] checkList;
	private long timestamp;
	private int stepSize = 1;

	private List<List<Integer>> listIndices;
	final private List<List<String>> model;
	private List<String> row;

	/**
	 * This constructor is for check listIndices.size() lists of indices to be
	 * checked or not, according to the respective booleans in the check list.
	 * 
	 * @param csvEditor
	 * @param listIndices
	 * @param taskNames
	 * @param checkList
	 * @param timestamp
	 */
	public CsvCheckRowsMultipleRunnable(CSVEditor csvEditor, List<List<Integer>> listIndices, String[] taskNames,
			boolean[] checkList, long timestamp) {
		this.csvEditor = csvEditor;
		this.listIndices = listIndices;
		this.taskList = taskNames;
		this.checkList = checkList;
		this.timestamp = timestamp;
		// Holds every row, including rows the table viewer does not show. Column 0 of a row holds
		// "1" when checked and "0" otherwise.
		model = (List) csvEditor.getModel();
	}

	/**
	 * @param csvEditor
	 * @param listIndices
	 * @param taskNames
	 * @param check
	 * @param timestamp
	 */
	public CsvCheckRowsMultipleRunnable(CSVEditor csvEditor, List<List<Integer>> listIndices, String[] taskNames,
			boolean check, long timestamp) {
		// Every list gets the same check value.
		boolean[] arrayCheck = new boolean[listIndices.size()];
		for (int i = 0; i < arrayCheck.length; i++) {
			arrayCheck[i] = check;
		}

		this.csvEditor = csvEditor;
		this.listIndices = listIndices;
		this.taskList = taskNames;
		this.checkList = arrayCheck;
		this.timestamp = timestamp;
		model = (List) csvEditor.getModel();
	}

	/**
	 * A simplified constructor where timestamp is applied at instantiation. */
	public CsvCheckRowsMultipleRunnable(CSVEditor csvEditor, List<List<Integer>> listIndices, String[] taskNames,
			boolean[] checkList) {
		this(csvEditor, listIndices, taskNames, checkList, System.currentTimeMillis());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		try {
			long timeStart = System.currentTimeMillis();

			// Total work is the sum of all list sizes. An index that appears in two lists counts
			// twice.
			int totalWorkUnits = 0;
			for (List<Integer> listSingle : listIndices) {
				totalWorkUnits += listSingle.size();
			}
			// Above 100 indices, progress is reported about once per hundredth of the total. For
			// example, 2,500 indices give a step of 25.
			if (totalWorkUnits > 100) {
				stepSize = totalWorkUnits / 100;
			}

			monitor.beginTask("Check rows", totalWorkUnits);

			// taskList and checkList are read in step with listIndices, so each must hold at least
			// listIndices.size() entries.
			for (int i = 0; i < listIndices.size(); i++) {

				monitor.subTask(taskList[i]);
				// Each list gets a share of the parent monitor equal to its size.
				checkSingle(listIndices.get(i), checkList[i], new SubProgressMonitor(monitor, listIndices.get(i).size()));

				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}

			}

			long timeEnd = System.currentTimeMillis();
			if (this.csvEditor.getDebug()) {
				System.out.println("Checked " + (new DecimalFormat("###,###")).format(totalWorkUnits) + " rows in "
						+ (new DecimalFormat("###,###")).format(timeEnd - timeStart) + "ms");
			}

			// Runs once, on the display thread, after every list has been written to the model.
			csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					csvEditor.updateRows(csvEditor.getTable().getTopIndex(), 50);
					csvEditor.updateRows(csvEditor.getTable().getTopIndex(), -50);
				}
			});

		} finally {
			monitor.done();
		}
	}

	/**
	 * Checks or unchecks a list of indices.
	 * 
	 * @param listMatchingIndices
	 * @param checkSingle
	 * @param monitor
	 *            Typically a SubProgressMonitor.
	 * @throws InterruptedException
	 */
	private void checkSingle(final List<Integer> listMatchingIndices, final boolean checkSingle, IProgressMonitor monitor)
			throws InterruptedException {

		try {
			monitor.beginTask("Check rows", listMatchingIndices.size());

			int value = 0;
			if (checkSingle) {
				value = 1;
			}
			for (int i = 0; i < listMatchingIndices.size(); i++) {
				final int fi = listMatchingIndices.get(i);
				// These are model indices, not table positions, so rows that are not shown can be
				// checked too.
				row = (ArrayList<String>) model.get(fi);
				row.set(0, String.valueOf(value));

				// Only the action record goes through the display thread. The model row was
				// already changed on this thread.
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// All actions from one run carry the same timestamp.
						csvEditor.getListActions().add(new CsvActionRowCheck(fi, checkSingle, timestamp));
					}
				});

				if (i % stepSize == 0) {
					monitor.worked(stepSize);
				}
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {
			monitor.done();
		}
	}
}
