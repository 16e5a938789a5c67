/*
 * Colors several groups of table rows, each group with its own color, and records every change as
 * a CsvActionRowColor holding the old and new background. run sums the group sizes to size the
 * progress task. setColorByIndex then walks the color array, pairing color[i] with
 * listIndices.get(i) and giving each group a SubProgressMonitor with as many ticks as it has
 * indices. Each row is read and recolored on the display thread via syncExec. The shell field is
 * set in run, so both public setColorByIndex methods rely on run having been called first.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowColor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;

public class CsvColorRowsMultipleRunnable implements IRunnableWithProgress {

	final private String TASK_NAME = "Apply colors";

	private CSVEditor csvEditor;
	private List<List<Integer>> listIndices;
	private Color[] color;
	private long timestamp;
	/**
	 * Set in run and null until then.
	 */
	private Shell shell;

	private int stepSize = 1;
	/**
	 * Sum of all group sizes, used as the total work of the outer task.
	 */
	private int totalRowIndices = 0;

	/**
	 * Applies colors to multiple lists of indices whose each value colors a single
	 * or multiple rows.
	 * 
	 * @param listIndices
	 * @param color
	 * @param timestamp
	 */
	public CsvColorRowsMultipleRunnable(CSVEditor csvEditor, List<List<Integer>> listIndices, Color[] color,
			long timestamp) {
		this.csvEditor = csvEditor;
		this.listIndices = listIndices;
		this.color = color;
		this.timestamp = timestamp;

	}

	public CsvColorRowsMultipleRunnable(CSVEditor csvEditor, List<List<Integer>> listIndices, Color[] color) {
		this(csvEditor, listIndices, color, System.currentTimeMillis());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		shell = csvEditor.getSite().getShell();

		for (List<Integer> l : listIndices) {
			totalRowIndices += l.size();
		}
		// Above 1000 indices, progress is reported in steps of a hundredth: 5000 indices give 50.
		if (totalRowIndices > 1000) {
			stepSize = totalRowIndices / 100;
		}

		long timeStart = System.currentTimeMillis();
		setColorByIndex(monitor);
		long timeEnd = System.currentTimeMillis();
		if (csvEditor.getDebug()) {
			System.out.println(
					"Applied colors to " + (new DecimalFormat("###,###")).format(totalRowIndices) + " rows in "
							+ (new DecimalFormat("###,###")).format(timeEnd - timeStart) + "ms");
		}
	}

	public void setColorByIndex(IProgressMonitor monitor) throws InterruptedException {

		try {
			final int colorCount = color.length;
			monitor.beginTask(TASK_NAME, totalRowIndices);

			// Loop bound is the color count, so listIndices needs at least as many groups as there
			// are colors; groups beyond that count are not colored.
			for (int i = 0; i < colorCount; i++) {
				setColorByIndex(listIndices.get(i), color[i], new SubProgressMonitor(monitor, listIndices.get(i).size()));
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

		} finally {
			monitor.done();
		}
	}

	/**
	 * 
	 * The individual table rows identified by index are colored by a given color
	 * and saves the action to the CsvAction stack.
	 * 
	 * @param listSingle
	 * @param colorSingle
	 * @param monitor
	 * @throws InterruptedException
	 */
	public void setColorByIndex(List<Integer> listSingle, final Color colorSingle, IProgressMonitor monitor)
			throws InterruptedException {

		try {
			monitor.beginTask(TASK_NAME, listSingle.size());

			for (int i = 0; i < listSingle.size(); i++) {
				final int fi = listSingle.get(i);

				shell.getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						// Old color is read before the new one is set so the recorded action holds
						// both; these indices address table items in the widget, not model rows.
						Color oldColor = csvEditor.getTableViewer().getTable().getItem(fi).getBackground();
						csvEditor.getTableViewer().getTable().getItem(fi).setBackground(colorSingle);
						// All actions from one run share the same timestamp.
						csvEditor.getListActions().add(new CsvActionRowColor(fi, oldColor, colorSingle, timestamp));
					}
				});

				if (i % stepSize == 0) {
					monitor.worked(stepSize);
					monitor.subTask("Applying colors...");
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
