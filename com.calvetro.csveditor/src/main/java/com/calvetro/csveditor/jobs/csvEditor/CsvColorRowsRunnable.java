/*
 * Sets the background colour of table rows, given by index, from a worker thread. Each change is
 * sent to the UI thread with syncExec. Each recolored row also gets a CsvActionRowColor in the
 * editor's action list, holding the old colour, the new colour and one timestamp shared by the
 * whole run.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowColor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;

public class CsvColorRowsRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Apply colors";

	private CSVEditor csvEditor;
	private List<Integer> listIndices;
	private Color color;
	private long timestamp;
	private Shell shell;
	/**
	 * With a step of 1 the progress advances once per row. A larger value adds stepSize every
	 * stepSize rows, starting at index 0.
	 */
	private int stepSize = 1;

	public CsvColorRowsRunnable(CSVEditor csvEditor, List<Integer> listIndices, Color color, long timestamp) {
		this.csvEditor = csvEditor;
		this.listIndices = listIndices;
		this.color = color;
		this.timestamp = timestamp;
	}

	public CsvColorRowsRunnable(CSVEditor csvEditor, List<Integer> listIndices, Color color) {
		this(csvEditor, listIndices, color, System.currentTimeMillis());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// setColorByIndex reads this field, so calling it before run() leaves shell null.
		shell = csvEditor.getSite().getShell();
		long timeStart = System.currentTimeMillis();
		setColorByIndex(monitor);
		long timeEnd = System.currentTimeMillis();
		if (csvEditor.getDebug())
			System.out.println("Applied color to " + new DecimalFormat("###,###").format(listIndices.size()) + " rows in "
			        + new DecimalFormat("###,###").format(timeEnd - timeStart) + "ms");
	}

	public void setColorByIndex(IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TASK_NAME, listIndices.size());
			for (int i = 0; i < listIndices.size(); i++) {
				final int fi = listIndices.get(i);
				// syncExec blocks until the UI thread has applied the change. Cancellation is
				// checked only after each row, so rows already coloured stay coloured and keep
				// their recorded actions.
				shell.getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						Color oldColor = csvEditor.getTableViewer().getTable().getItem(fi).getBackground();
						csvEditor.getTableViewer().getTable().getItem(fi).setBackground(color);
						csvEditor.getListActions().add(new CsvActionRowColor(fi, oldColor, color, timestamp));
					}
				});
				if ((i) % stepSize == 0) {
					monitor.worked(stepSize);
					monitor.subTask("Applying colors...");
				}
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}

}
