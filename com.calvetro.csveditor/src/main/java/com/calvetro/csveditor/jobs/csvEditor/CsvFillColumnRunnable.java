/*
 * Fills one column with a fixed value for model rows from startRowIndex up to, but not including,
 * endRowIndex, reporting to a progress monitor. The model list is fetched once in the constructor
 * and edited in place. After each row changes, a synchronous call on the display thread asks the
 * table viewer to redraw that row. Cancelling stops at the next row with InterruptedException,
 * leaving earlier rows already filled.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvFillColumnRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;
	private int columnIndex;
	private String fillValue;
	private int startRowIndex;
	private int endRowIndex;
	private List<List<String>> model;
	/**
	 * Current row, shared with the display-thread runnable; syncExec blocks until that runnable
	 * ends, so the runnable always sees this iteration's row.
	 */
	private List<String> row;
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	
	private int stepSize = 1;
	
	public CsvFillColumnRunnable(
		CSVEditor csvEditor, int columnIndex, String fillValue, int startRowIndex, int endRowIndex
	) {
		this.csvEditor = csvEditor;
		this.columnIndex = columnIndex;
		this.fillValue = fillValue;
		this.startRowIndex = startRowIndex;
		this.endRowIndex = endRowIndex;
		this.model = (List<List<String>>)csvEditor.getModel();
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();
		
		fillColumn(monitor);
		
		long timeEnd = System.currentTimeMillis();
		if (csvEditor.getDebug()) {
			System.out.println("Filled column for " + decimalFormat.format(endRowIndex-startRowIndex) + 
					" rows in " + decimalFormat.format(timeEnd-timeStart) + "ms");
		}
	}
	
	public void fillColumn(IProgressMonitor monitor) throws InterruptedException {
		try {
			boolean columnExists = true;
			int counter = 1;
			
			// A column index at or past the table's column count counts as a new column, so the
			// value is appended to each row instead of set.
			if (columnIndex >= csvEditor.getTable().getColumnCount()) {
				columnExists = false;
			}
			
			// Aims at about 100 progress steps: 1,000 rows give a stepSize of 10, while 100 rows
			// or fewer keep a stepSize of 1.
			if ((endRowIndex-startRowIndex) > 100) {
				stepSize = (endRowIndex-startRowIndex) / 100;
			}
			monitor.beginTask("Fill column", endRowIndex-startRowIndex);
			
			monitor.subTask("Filling columns");
			for (int i=startRowIndex; i<endRowIndex; i++) {
				monitor.subTask("Updating row " + decimalFormat.format(counter++));
				row = model.get(i);
				if (columnExists) {
					try {
						row.set(columnIndex, fillValue);
					} catch (Exception ex) {
						// Row is shorter than the column index: pad with empty cells, then append
						while (row.size() < columnIndex) {
							row.add("");
						}
						// For example, with columnIndex 3 and a one-cell row, two empty cells are
						// added, so the value lands at index 3.
						row.add(fillValue);
					}
				} else {
					row.add(fillValue);
				}
				
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});
				
				if(i % stepSize == 0) {
					monitor.worked(stepSize);
					monitor.subTask("Parsing row " + decimalFormat.format(i) + " of " + 
							decimalFormat.format(endRowIndex-startRowIndex));
				}
				
				if (monitor.isCanceled())
					throw  new InterruptedException();
			}
			
		} finally {
			monitor.done();
		}
	}

}
