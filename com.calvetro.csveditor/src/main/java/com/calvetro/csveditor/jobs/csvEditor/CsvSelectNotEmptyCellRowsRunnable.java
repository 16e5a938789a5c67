/*
 * Selects in the table every row whose cell in one column is neither empty nor equal to "--UD--".
 * It reads each cell from the model and selects rows one at a time on the UI thread. Any earlier
 * selection is cleared first, and matches are counted in selectionCount for the debug message. A
 * cancel keeps the rows selected up to that point. Model position i is passed straight to the
 * table as the row position.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class CsvSelectNotEmptyCellRowsRunnable implements IRunnableWithProgress{

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	private CSVEditor csvEditor;
	private int columnIndex;
	private Shell shell;
	private List<List<String>> model;
	/**
	 * Row currently being tested; used only inside the loop.
	 */
	private List<String> row;

	private int stepSize = 1;	// how many rows (percentage of the total loaded) need to be read before the progress bar increases its value.
	private int selectionCount = 0;

	public CsvSelectNotEmptyCellRowsRunnable(CSVEditor csvEditor, int columnIndex){
		this.csvEditor = csvEditor;
		this.columnIndex = columnIndex;

		this.shell = csvEditor.getSite().getShell();
		this.model = (List) csvEditor.getModel();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		// Example: 10,000 rows gives stepSize 100.
		if(model.size() > 100)this.stepSize = model.size() / 100;
		long timeStart = System.currentTimeMillis();
		this.selectNotEmptyCellRows(monitor);
		long timeEnd = System.currentTimeMillis();
		if(this.csvEditor.getDebug())System.out.println("Selected " + decimalFormat.format(this.selectionCount) + " rows in " + decimalFormat.format(timeEnd - timeStart) + "ms");
	}

	private void selectNotEmptyCellRows(IProgressMonitor monitor) throws InterruptedException{
		try{
			monitor.beginTask("Select not empty rows", this.model.size());

			// Clears the selection first so that only rows matched by this run end up selected.
			this.shell.getDisplay().syncExec(new Runnable() {
				public void run() {
					csvEditor.getTable().deselectAll();
				}
			});

			for(int i = 0; i < this.model.size(); i++){
				row = this.model.get(i);

				// Cells equal to "--UD--" are treated like empty cells and skipped.
				if(!row.get(this.columnIndex).equals("--UD--") && row.get(this.columnIndex).length() > 0){
					selectionCount++;
					final int rowIndex = i;

					this.shell.getDisplay().syncExec(new Runnable() {
						public void run() {
							// Table.select(int) adds the row to the current selection instead of
							// replacing it.
							csvEditor.getTable().select(rowIndex);
						}
					});
				}

				if(i%this.stepSize == 0)monitor.worked(this.stepSize);

				// if user cancel has to be terminated in order to make the progress bar closes
				if(monitor.isCanceled())throw new InterruptedException();
			}

		}finally{
			monitor.done();
		}
	}
}
