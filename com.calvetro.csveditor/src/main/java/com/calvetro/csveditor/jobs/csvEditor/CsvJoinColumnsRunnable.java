/*
 * Merges several columns into one. For each model row it concatenates the non-empty cells of the
 * listed columns, separated by the given character, writes the result into the first listed
 * column, and redraws that row on the display thread. After all rows, one display-thread step
 * renames that column, deletes the other listed columns, refreshes the viewer and marks the editor
 * modified. Cancellation is checked after each row, so stopping early leaves rows joined but the
 * columns not yet renamed or removed.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvJoinColumnsRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;
	private int[] columnIndices;
	private char separator;
	private String joinColumnName;
	private long timestamp;
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	
	private int stepSize = 1;
	
	public CsvJoinColumnsRunnable(
			CSVEditor csvEditor, int[] columnIndices, char separator, String joinColumnName, long timestamp
	) {
		this.csvEditor = csvEditor;
		this.columnIndices = columnIndices;
		this.separator = separator;
		this.joinColumnName = joinColumnName;
		this.timestamp = timestamp;
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();
		
		// Every exception, cancellation's InterruptedException included, reaches the caller
		// wrapped in InvocationTargetException.
		try {
			joinColumns(monitor);
		} catch (Exception ex) {
			throw new InvocationTargetException(ex);
		}
		
		long timeEnd = System.currentTimeMillis();
		if (csvEditor.getDebug()) {
			System.out.println("Joined " + columnIndices.length + " columns in " + 
					decimalFormat.format(timeEnd-timeStart) + "ms");
		}
	}
	
	public void joinColumns(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException {
		try {
			List<List<String>> model = (List<List<String>>)csvEditor.getModel();
			// The first entry in columnIndices receives the joined text, whatever its position
			// among the other indices.
			int firstColumn = columnIndices[0];
			
			if (model.size() > 100) {
				stepSize = model.size() / 100;
			}
			
			monitor.beginTask("Join columns", model.size());
			for (int i=0; i<model.size(); i++) {
				List<String> row = model.get(i);
				StringBuilder sbuilder = new StringBuilder();
				// Empty cells are skipped, so no doubled separators appear: cells "a", "", "b"
				// with ';' build "a;b;".
				for (int ci : columnIndices) {
					if (row.get(ci).length() > 0) {
						sbuilder.append(row.get(ci));
						sbuilder.append(separator);
					}
				}
				// Drops the single trailing separator left by the loop; a row whose listed cells
				// are all empty gets an empty string.
				if (sbuilder.length() > 0 && sbuilder.charAt(sbuilder.length()-1) == separator) {
					sbuilder.deleteCharAt(sbuilder.length()-1);
				}
				row.set(firstColumn, sbuilder.toString());
				
				final List<String> frow = row;
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(frow, null);
					}
				});
				
				if(i % stepSize == 0) {
					monitor.worked(stepSize);
					monitor.subTask("Reading row " + decimalFormat.format(i) + " of " + 
							decimalFormat.format(model.size()) + " total rows");
				}
				
				if (monitor.isCanceled()) throw new InterruptedException();
			}
			
			// Runs once on the UI thread after every row is joined.
			csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					// Get the names of the joined columns
					List<String> listCheckedNames = new ArrayList<String>();
					// Header names are read before any rename or delete, since deleting columns
					// shifts their indices; the removal then goes by name.
					for (int ci : columnIndices)
						listCheckedNames.add(csvEditor.getTable().getColumn(ci).getText());
					
					// Rename the first column
					csvEditor.renameColumn(listCheckedNames.get(0), joinColumnName);
					
					// Delete all remaining columns
					csvEditor.deleteColumn(listCheckedNames.subList(1, listCheckedNames.size()), true);
					
					// Refresh the table
					csvEditor.getTableViewer().refresh();
					csvEditor.setModified(true);
				}
			});
			
		} finally {
			monitor.done();
		}
	}

}
