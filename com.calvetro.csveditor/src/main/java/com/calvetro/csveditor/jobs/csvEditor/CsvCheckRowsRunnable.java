/*
 * Sets the check value in column 0 of model rows to "1" or "0", either for every row or for a
 * given list of model indices, under a progress monitor. run reads the model and the debug flag
 * from the editor and dispatches on whether listIndices is null. It finally calls updateRows
 * around the table's top index on the display thread. The all-rows path also sets the editor's
 * all-selected flag and records no per-row actions. The selected-rows path records one
 * CsvActionRowCheck per index, all carrying this instance's timestamp. Model rows are written on
 * the calling thread, and only action-list updates and table access go through syncExec.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowCheck;

import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvCheckRowsRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;
	private boolean check;
	/**
	 * Shared by every action one run records; constructors without this argument take the current
	 * time at construction, not at run.
	 */
	private long timestamp;
	private List<List<String>> model;
	private List<String> row;
	/**
	 * Null selects the all-rows path in run.
	 */
	private List<Integer> listIndices;
	/**
	 * Default-locale number format, used for grouped row counts in progress and debug text.
	 */
	private NumberFormat decimalFormat = NumberFormat.getInstance();
	private boolean debug = false;
	private int stepSize = 1;

	public CsvCheckRowsRunnable(CSVEditor csvEditor, List<Integer> listIndices, boolean check,
			long timestamp) {
		this.csvEditor = csvEditor;
		this.listIndices = listIndices;
		this.check = check;
		this.timestamp = timestamp;
	}

	public CsvCheckRowsRunnable(CSVEditor csvEditor, List<Integer> listIndices, boolean check) {
		this(csvEditor, listIndices, check, System.currentTimeMillis());
	}

	public CsvCheckRowsRunnable(CSVEditor csvEditor, int[] arrayIndices, boolean check,
			long timestamp) {
		// Array values are copied into a new list, so later changes to the array do not affect
		// this runnable.
		this.listIndices = new ArrayList<>();
		for (int index : arrayIndices) {
			this.listIndices.add(index);
		}
		this.csvEditor = csvEditor;
		this.check = check;
		this.timestamp = timestamp;
	}

	public CsvCheckRowsRunnable(CSVEditor csvEditor, int[] arrayIndices, boolean check) {
		this.listIndices = new ArrayList<>();
		for (int index : arrayIndices) {
			this.listIndices.add(index);
		}
		this.csvEditor = csvEditor;
		this.check = check;
		this.timestamp = System.currentTimeMillis();
	}

	public CsvCheckRowsRunnable(CSVEditor csvEditor, boolean check) {
		this.csvEditor = csvEditor;
		this.check = check;
		this.listIndices = null;
		this.timestamp = System.currentTimeMillis();
	}

	public CsvCheckRowsRunnable(CSVEditor csvEditor, boolean check, long timestamp) {
		this.csvEditor = csvEditor;
		this.check = check;
		this.listIndices = null;
		this.timestamp = timestamp;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		// Model is read at run time, not at construction, so it reflects the editor's state when
		// the job starts.
		this.model = (List) csvEditor.getModel();
		this.debug = csvEditor.getDebug();

		// For more than 10 rows the step is a tenth of the model size, e.g. 250 rows give 25;
		// checkSelectedRows replaces it with its own value.
		if (model.size() > 10)
			stepSize = model.size() / 10;

		long timeStart = System.currentTimeMillis();
		if (listIndices == null) {
			checkAllRows(monitor);
			long timeEnd = System.currentTimeMillis();
			if (this.debug) {
				System.out.println("Checked " + decimalFormat.format(model.size()) + " rows time(ms): "
						+ decimalFormat.format(timeEnd - timeStart));
			}
		}

		else {
			checkSelectedRows(monitor);
			long timeEnd = System.currentTimeMillis();
			if (this.debug) {
				System.out.println("Checked " + decimalFormat.format(listIndices.size()) + " rows time(ms): "
						+ decimalFormat.format(timeEnd - timeStart));
			}
		}

		// updateRows is called with 50 and then -50 from the top visible index; this goes through
		// syncExec because it reads the table widget.
		csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				csvEditor.updateRows(csvEditor.getTable().getTopIndex(), 50);
				csvEditor.updateRows(csvEditor.getTable().getTopIndex(), -50);
			}
		});
	}

	/**
	 * 
	 * This functions sets the "all selected" state to the check field and checks or
	 * unchecks all rows in the model accordingly.
	 * 
	 * @param monitor
	 * @throws InterruptedException
	 */
	private void checkAllRows(IProgressMonitor monitor) throws InterruptedException {
		try {
			int modelSize = model.size();
			monitor.beginTask("Check rows", modelSize);

			// Check-all sets the editor's all-selected flag to the check field and writes it to
			// every row.
			csvEditor.setAllSelected(check);

			// Value is read back from the editor after setting it, so the rows get whatever
			// isAllSelected reports.
			int value = 0;
			if (csvEditor.isAllSelected()) {
				value = 1;
			}

			for (int i = 0; i < model.size(); i++) {
				row = model.get(i);
				row.set(0, String.valueOf(value));

				if (i % stepSize == 0) {
					monitor.worked(stepSize);
					monitor.subTask(
							"Reading row " + decimalFormat.format(i) + " of " + decimalFormat.format(modelSize) + " total rows");
				}

				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

		} finally {
			monitor.done();
		}
	}

	/**
	 * This checks rows according to the list of indices that are the input of this
	 * runnable instance.
	 * 
	 * @param monitor
	 * @throws InterruptedException
	 */
	private void checkSelectedRows(IProgressMonitor monitor) throws InterruptedException {

		try {
			monitor.beginTask("Check rows", listIndices.size());
			// Step is sized from the index count, not the model: 35 indices give 3, and 10 or
			// fewer give 1.
			stepSize = listIndices.size() > 10 ? listIndices.size() / 10 : 1;

			int value = 0;
			if (check) {
				value = 1;
			}
			for (int i = 0; i < listIndices.size(); i++) {
				final int fi = listIndices.get(i);
				// Indices are model indices; each must be in range and its row must be an
				// ArrayList, or the get or the cast throws.
				row = (ArrayList<String>) model.get(listIndices.get(i));
				row.set(0, String.valueOf(value));

				// syncExec waits until the action is added before the next row is processed, so
				// actions are recorded in index order.
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getListActions().add(new CsvActionRowCheck(fi, check, timestamp));
					}
				});

				if (i % stepSize == 0) {
					monitor.worked(stepSize);
					monitor.subTask("Reading row " + decimalFormat.format(i) + " of "
							+ decimalFormat.format(listIndices.size()) + " total rows");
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
