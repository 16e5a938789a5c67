/*
 * Replaces regular-expression matches in one column for a given set of model rows, reporting
 * progress as it goes. For each row it rewrites the cell in the editor's shared model list. It
 * then has the table viewer redraw that row on the UI thread, and appends a modified-record entry
 * and a row-edit action to the editor's lists, all carrying one timestamp. Cancellation is checked
 * after each row, so rows already handled stay changed. Only when the loop completes are the same
 * rows selected in the table, asynchronously.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.CsvModifiedRecord;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowEdit;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CsvReplaceAllRunnable implements IRunnableWithProgress{
	private CSVEditor csvEditor;
	private String regexp;
	private String replacement;
	private int column;
	/**
	 * Model row positions to edit; the same array is later passed to the table as the selection.
	 */
	private int[] rowIndices;

	private List<List<String>> model;
	/**
	 * Holds the row being handled so the syncExec runnable can read it; syncExec blocks until the
	 * UI thread has run it, so the field cannot move on first.
	 */
	private List<String> row;

	private Shell shell;
	private Display display;

	private int stepSize = 1;	// how many rows (percentage of the total loaded) need to be read before the progress bar increases its value.

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");

	public CsvReplaceAllRunnable(CSVEditor csvEditor, String regexp, String replacement, int column, int[] rowIndices){
		this.csvEditor = csvEditor;
		this.regexp = regexp;
		this.replacement = replacement;
		this.column = column;
		this.rowIndices = rowIndices;

		// Raw cast: the model is treated as rows of string cells, where column 1 holds a one-based
		// row number.
		this.model = (List) csvEditor.getModel();
		this.shell = csvEditor.getSite().getShell();
		this.display = shell.getDisplay();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();
		this.replaceAll(monitor);
		long timeEnd = System.currentTimeMillis();
		if(csvEditor.getDebug())System.out.println(new DecimalFormat("###,###").format(this.rowIndices.length) + " rows affected in " + new DecimalFormat("###,###").format(timeEnd - timeStart) + "ms");
	}

	private void replaceAll(IProgressMonitor monitor) throws PatternSyntaxException, InterruptedException {
		try{
			long timestamp = System.currentTimeMillis();
			// Example: 250 rows gives stepSize 2, so worked(2) fires on every even i; with 100
			// rows or fewer it stays 1 and every row reports.
			if(rowIndices.length > 100)this.stepSize = rowIndices.length / 100;

			monitor.beginTask("Replace all", rowIndices.length);
			for(int i = 0; i < this.rowIndices.length; i++){
				this.row = this.model.get(rowIndices[i]);
				String cellText = this.row.get(this.column);

				// String.replaceAll treats regexp as a pattern and replacement as allowing $ group
				// references; an invalid pattern throws PatternSyntaxException out of run.
				this.row.set(this.column, cellText.replaceAll(this.regexp, this.replacement));
                this.display.syncExec(new Runnable() {
                    public void run() {
                        csvEditor.getTableViewer().update(CsvReplaceAllRunnable.this.row, null);
                    }
                });

                int fastaRowIndex = -1;
                int fastaColIndex = -1;
				// Column 1 holds the one-based row number, so "7" becomes index 6; a non-numeric
				// value there makes parseInt throw. The record pairs the old text with the new
				// cell value.
				csvEditor.getListModifiedRecords().add(new CsvModifiedRecord(
						Integer.parseInt(row.get(1)) - 1, // Subtract 1: row number -> index
						column,
						fastaRowIndex,
						fastaColIndex,
						cellText,
						row.get(column)
						));

				// Every action of one run shares the timestamp taken once before the loop.
				csvEditor.getListActions().add(new CsvActionRowEdit(Integer.parseInt(row.get(1)) - 1, column, cellText, row.get(column), timestamp));

				if(i%this.stepSize == 0){
					monitor.worked(this.stepSize);
					monitor.subTask("Parsing row " + decimalFormat.format(i) + " of " + decimalFormat.format(this.rowIndices.length));
				}
				if(monitor.isCanceled())throw new InterruptedException();
			}

			// Queued without waiting, and reached only if no row was cancelled or threw.
			display.asyncExec(new Runnable() {
				public void run() {
					csvEditor.getTable().select(rowIndices);
				}
			});

		} finally {
			monitor.done();
		}
	}
}
