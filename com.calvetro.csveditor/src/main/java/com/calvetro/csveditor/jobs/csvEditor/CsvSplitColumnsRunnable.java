/*
 * Splits one column of the editor's table into several adjacent columns at a separator character.
 * It runs as a background operation and calls onto the display thread for each widget access.
 * splitColumn reads the column title and count on the UI thread and asks the editor to verify the
 * separator count in every row. It then inserts one new column per extra part, writes the parts of
 * each row's cell across the original and new columns, and refreshes that row in the viewer.
 * Finally it appends a CsvActionColumnSplit, recording the affected column names and the
 * separator, to the editor's action list.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnSplit;
import com.calvetro.utils.TermMatcher;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvSplitColumnsRunnable implements IRunnableWithProgress {
	private CSVEditor csvEditor;
	private int columnIndex;
	private char separator;
	private long timestamp;
	private int columnCount;
	private List<List<String>> model;
	private List<String> row;
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	private String splitColumnName;
	private List<String> affectedColumnNames;

	public CsvSplitColumnsRunnable(CSVEditor csvEditor, int columnIndex, char separator, long timestamp) {
		super();
		this.csvEditor = csvEditor;
		this.columnIndex = columnIndex;
		this.separator = separator;
		this.timestamp = timestamp;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The editor's model is read when the operation runs rather than in the constructor.
		model = (List) csvEditor.getModel();
		try {
			splitColumn(monitor);
		} catch (CsvSplitInvalidColumnCountException e) {
			throw new InvocationTargetException(e);
		}
	}

	private void splitColumn(IProgressMonitor monitor) throws InterruptedException, CsvSplitInvalidColumnCountException,
			InvocationTargetException {
		try {
			monitor.beginTask("Split columns", model.size());
			monitor.subTask("Verfifying separator...");

			affectedColumnNames = new ArrayList<String>();

			// quoted, so a separator that is a regex metacharacter matches itself
			String separatorText = TermMatcher.escapeTerm(Character.toString(separator));

			Pattern pattern = Pattern.compile(separatorText);

			// syncExec blocks until the UI thread has run the code, so splitColumnName is set
			// before it is used for the new titles.
			csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					splitColumnName = csvEditor.getTable().getColumn(columnIndex).getText();
					affectedColumnNames.add(splitColumnName);
				}
			});

			csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					columnCount = csvEditor.getColumnCount();
				}
			});

			// A result of -1 means the check passed. Any other value is a failing row index, which
			// the exception stores as that index plus one.
			int splitCheckIndex = csvEditor.splitCheckSeparator(columnIndex, separatorText);
			if (splitCheckIndex != -1) {
				throw new CsvSplitInvalidColumnCountException(splitCheckIndex + 1);
			}

			monitor.subTask("Creating new columns...");
			// The first row fixes how many columns are added: "a;b;c" split on ';' gives 3 parts,
			// so 2 new columns. Pattern.split drops trailing empty strings, so "a;b;" gives only
			// 1.
			int countNewColumns = pattern.split(model.get(0).get(columnIndex)).length - 1;
			String[] newColumnTitles = new String[countNewColumns];

			for (int i = 0; i < countNewColumns; i++) {
				// New columns are named after the split column with a numbered suffix, e.g.
				// Name_#1 and Name_#2. They are inserted one after another to its right.
				newColumnTitles[i] = splitColumnName + "_#" + (i + 1);
				String newColumnName = newColumnTitles[i];
				int offset = i;
				// The one-element array carries a checked exception out of the Runnable, which
				// cannot throw it. The exception is rethrown on this thread after syncExec
				// returns.
				final Exception[] failure = new Exception[1];
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						try {
							csvEditor.createColumns(new String[] { newColumnName }, columnIndex + offset + 1, true,
									false);
							affectedColumnNames.add(newColumnName);
						} catch (InvocationTargetException e) {
							failure[0] = e;
						} catch (InterruptedException e) {
							failure[0] = e;
						}
					}
				});
				if (failure[0] instanceof InvocationTargetException)
					throw (InvocationTargetException) failure[0];
				if (failure[0] instanceof InterruptedException)
					throw (InterruptedException) failure[0];
			}

			for (int i = 0; i < model.size(); i++) {
				// row is a field so that the Runnable below can read the row currently being
				// processed.
				row = model.get(i);
				String cell = row.get(columnIndex);

				// Null or empty cells are left as they are. Otherwise part p goes into column
				// columnIndex + p, so the first part replaces the original cell.
				if (cell != null && cell.length() > 0) {
					String[] parts = cell.split(separatorText);

					for (int p = 0; p < parts.length; p++)
						row.set(columnIndex + p, parts[p]);
				}

				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().update(row, null);
					}
				});

			}

			int[] listSplitCols = new int[countNewColumns + 1];

			listSplitCols[0] = columnIndex;

			for (int i = 0; i < countNewColumns; i++)
				listSplitCols[i + 1] = columnIndex + i + 1;

			// affectedColumnNames holds the original column name first, then the new names in
			// insertion order.
			csvEditor.getListActions().add(new CsvActionColumnSplit(affectedColumnNames, Character.toString(separator)));

		} finally {
			monitor.done();
		}
	}
}
