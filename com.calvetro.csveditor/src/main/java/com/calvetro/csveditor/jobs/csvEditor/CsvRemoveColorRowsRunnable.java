/*
 * Clears the background colour of rows in the editor's table, either the rows at the given indices
 * or every row, reporting progress over 100 units of work. Setting the background to null returns
 * each row to the table's default colour.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvRemoveColorRowsRunnable implements IRunnableWithProgress {

	private final String TASK_NAME = "Remove colors";
	private CSVEditor csvEditor;
	private List<Integer> listIndices;
	private int stepSize = 1;
	private int totalRowIndices = 0;
	
	/**
	 * With a list, only the rows at those indices are cleared; the other constructor leaves the
	 * list null, so every row is cleared.
	 */
	public CsvRemoveColorRowsRunnable(CSVEditor csvEditor, List<Integer> listIndices) {
		this.csvEditor = csvEditor;
		this.listIndices = listIndices;
		
	}
	
	public CsvRemoveColorRowsRunnable(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;		
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		
		monitor.beginTask(TASK_NAME, 100);
		totalRowIndices = (listIndices != null) ? listIndices.size() : csvEditor.getTableViewer().getTable().getItemCount();
		
		// For more than 100 rows, one unit is reported per stepSize rows. For example, 250 rows
		// gives a stepSize of 2.
		if(totalRowIndices > 100) {
			// Report progress in steps for large row counts
			stepSize = totalRowIndices / 100; 
		}
		
		int counter = 0;
		
		if(listIndices != null) {
			for(int i : listIndices) {
				// Remove any color on i row
				csvEditor.getTableViewer().getTable().getItem(i).setBackground(null); // No back color
				counter++;
				if(counter % stepSize == 0) monitor.worked(1);
				// Cancelling stops after the current row, and rows already cleared stay cleared.
				if(monitor.isCanceled()) throw new InterruptedException();
			}
		}
		else
		{
			// Remove all colors
			int itemCount = csvEditor.getTableViewer().getTable().getItemCount();
			for(int i=0;i < itemCount; i++) {
				// Remove any color on i row
				csvEditor.getTableViewer().getTable().getItem(i).setBackground(null); // No back color
				counter++;
				if(counter % stepSize == 0) monitor.worked(1);
				if(monitor.isCanceled()) throw new InterruptedException();
			}			
		}
		
		monitor.done();
	}
	
}
