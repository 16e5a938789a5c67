/*
 * Replaces the editor table's selection with the given row indices, reporting progress and
 * honouring cancellation. The table is cleared first, then each index is selected in its own
 * Display.syncExec call. Finally the table scrolls to show the selection. With debug on, run
 * prints how many rows were selected and how long it took.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvSelectRowsByIndicesRunnable implements IRunnableWithProgress {
	private CSVEditor csvEditor;
	private List<Integer> selectionIndices;

	/**
	 * Progress is reported in steps so that at most about 100 updates reach the monitor. stepSize
	 * stays 1 for 100 or fewer indices.
	 */
	private int stepSize = 1;

	public CsvSelectRowsByIndicesRunnable(CSVEditor csvEditor, List<Integer> selectionIndices) {
		this.csvEditor = csvEditor;
		this.selectionIndices = selectionIndices;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();

			selectRows(monitor);

		long timeEnd = System.currentTimeMillis();
		if (csvEditor.getDebug()) {
			System.out.println("Selected " + new DecimalFormat("###,###").format(selectionIndices.size()) + " rows in " + new DecimalFormat("###,###").format(timeEnd - timeStart) + "ms");
		}
	}

	public void selectRows(IProgressMonitor monitor) throws InterruptedException {

		try {

			// Clearing first means only the indices below end up selected.
			csvEditor	.getSite()
						.getShell()
						.getDisplay()
						.syncExec(new Runnable() {
							@Override
							public void run() {
								csvEditor
											.getTableViewer()
											.getTable()
											.deselectAll();
							}
						});

			monitor.beginTask("Select rows", selectionIndices.size());
			// For example, 250 indices give stepSize 2. worked(2) then fires at i = 0, 2, ...,
			// 248, adding 250 units in 125 calls.
			if (selectionIndices.size() > 100)
				stepSize = selectionIndices.size() / 100;

			for (int i = 0; i < selectionIndices.size(); i++) {

				final int fi = selectionIndices.get(i);
				 
				csvEditor	.getSite()
							.getShell()
							.getDisplay()
							.syncExec(new Runnable() {
								@Override
								public void run() {
									csvEditor
												.getTableViewer()
												.getTable()
												.select(fi);
								}
							});


				if (i % stepSize == 0) {
					monitor.worked(stepSize);
				}

				// Checked after each row. Cancelling leaves the rows already selected in place and
				// throws InterruptedException, with done still called in finally.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

			csvEditor	.getSite()
						.getShell()
						.getDisplay()
						.syncExec(new Runnable() {
							@Override
							public void run() {
								csvEditor	.getTableViewer()
											.getTable()
											.showSelection();
							}
						});
		} finally {
			monitor.done();
		}
	}
}
