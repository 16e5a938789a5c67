/*
 * Clears the background colour of every table row one at a time on the UI thread, reporting
 * progress and checking for cancellation after each row. The row count is fixed when the object is
 * constructed, not when it runs.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class CsvResetAnnotationColorsRunnable implements IRunnableWithProgress{

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	private CSVEditor csvEditor;
	private int itemCount;
	/**
	 * Assigned and used only inside the UI-thread runnable.
	 */
	private TableItem rowItem;
	private Shell shell;

	private int stepSize = 1;	// how many rows (percentage of the total loaded) need to be read before the progress bar increases its value.

	public CsvResetAnnotationColorsRunnable(CSVEditor fileEditor){
		this.csvEditor = fileEditor;
		this.shell = fileEditor.getSite().getShell();
		this.itemCount = fileEditor.getTable().getItemCount();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();
		this.resetAnnotationColors(monitor);
		long timeEnd = System.currentTimeMillis();

		if(this.csvEditor.getDebug())System.out.println("Reseted " + this.decimalFormat.format(this.itemCount) + " rows in " + this.decimalFormat.format(timeEnd - timeStart) + "ms");
	}

	public void resetAnnotationColors(IProgressMonitor monitor) throws InterruptedException {
		try{
			// Example: 1,000 rows gives stepSize 10, so progress advances by 10 on every tenth
			// row.
			if(this.itemCount > 100)this.stepSize = this.itemCount / 100;

			monitor.beginTask("Reset annotation colors", this.itemCount);
			for(int i = 0; i < this.itemCount; i++){
				final int rowIndex = i;
				this.shell.getDisplay().syncExec(new Runnable() {
					public void run() {
						rowItem = csvEditor.getTable().getItem(rowIndex);
						// A null background makes the item use the table's default colour.
						rowItem.setBackground(null);
					}
				});

				if(i%this.stepSize == 0){
					monitor.worked(this.stepSize);
					// i+1 so the message counts rows from 1.
					monitor.subTask("Reading row " + this.decimalFormat.format(i+1) + " of " + this.decimalFormat.format(this.itemCount) + " total rows");
				}
				if(monitor.isCanceled())throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}
}
