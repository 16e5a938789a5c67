/*
 * Adds one or more columns to a CSV editor's table with progress reporting, and can pad each model
 * row with an empty cell for every new column. run() goes through the headers and places header i
 * at insertionIndex + i, so the new columns come out side by side in the given order. For each
 * header, createColumn builds and styles the SWT column, adds it to the editor's column list and,
 * when addAction is set, records a CsvActionColumnAdd; fillColumn then widens the rows. All widget
 * access goes through display.syncExec so the work can run off the UI thread, and the fields col
 * and previousColumnNames carry values out of those runnables. A cancel is checked after each
 * column and every stepSize rows, and it is raised as InterruptedException.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.commons.SharedImages;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.CSVEditorSupport;
import com.calvetro.csveditor.model.CsvEditor.CSVLabelProvider;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnAdd;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CSVEditorCreateNewColumnRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;
	private String[] headers;
	private int insertionIndex;
	private boolean fillColumn;
	private boolean addAction;
	private List<String> row;
	/**
	 * Set inside a syncExec in createColumn and read afterwards by the same call, so it always
	 * holds the column created most recently.
	 */
	private TableViewerColumn col;
	private Shell shell;
	private Display display;
	private String[] previousColumnNames;

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	/**
	 * Number of rows between progress updates. Each update reports this many units of work.
	 */
	private int stepSize = 1000;

	public CSVEditorCreateNewColumnRunnable(CSVEditor csvEditor, List<String> headers, int insertionIndex,
			boolean fillColumn, boolean addAction) {
		this.csvEditor = csvEditor;
		this.headers = headers.toArray(new String[headers.size()]);
		this.insertionIndex = insertionIndex;
		this.fillColumn = fillColumn;
		this.addAction = addAction;
		this.shell = this.csvEditor.getSite().getShell();
		this.display = shell.getDisplay();
	}

	public CSVEditorCreateNewColumnRunnable(CSVEditor csvEditor, String[] headers, int insertionIndex,
			boolean fillColumn, boolean addAction) {
		this.csvEditor = csvEditor;
		this.headers = headers;
		this.insertionIndex = insertionIndex;
		this.fillColumn = fillColumn;
		this.addAction = addAction;
		this.shell = this.csvEditor.getSite().getShell();
		this.display = shell.getDisplay();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			if (fillColumn) {
				List<List<String>> model = (ArrayList<List<String>>) csvEditor.getModel();
				// One unit of work per row per new column. For example, 2 headers over 5,000 rows
				// gives 10,000 units; without filling, the total is one unit per header.
				monitor.beginTask("Create new column", headers.length * model.size());
			} else {
				monitor.beginTask("Create new column", headers.length);
			}

			// The count carries over from one column to the next, so the 1,000-row progress steps
			// and the "Filled n cells" text continue instead of starting again for each column.
			int createdRows = 0;
			for (int i = 0; i < headers.length; i++) {
				createColumn(headers[i], insertionIndex + i, monitor);
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTableViewer().setLabelProvider(new CSVLabelProvider());
					}
				});
				createdRows = fillColumn(insertionIndex + i, "", createdRows, monitor);
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Creates a column at index and styles it by header. "Select" (in any case) gives a 24-pixel
	 * fixed checkbox-image column that edits with CSVEditorSupport for column 0. "#" gives a
	 * 60-pixel non-movable column titled "#". Any other header gives a 100-pixel resizable,
	 * movable column with editing support and a selection listener bound to index. The timestamp
	 * taken at entry goes into the CsvActionColumnAdd.
	 */
	public void createColumn(String header, final int index, IProgressMonitor monitor) throws InterruptedException {
		boolean exists = false;
		long timestamp = System.currentTimeMillis();
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				col = new TableViewerColumn(csvEditor.getTableViewer(), SWT.NONE, index);
			}
		});
		monitor.subTask("Creating column '" + header + "'");
		// syncExec returns only after its runnable has run, so col here is the column just created
		// above.
		csvEditor.getListTableViewerColumns().add(col);
		if (header.equalsIgnoreCase("Select")) {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					col.getColumn().setWidth(24);
					col.getColumn().setMoveable(false);
					col.getColumn().setResizable(false);
					col.getColumn().setImage(SharedImages.CHECKDISABLED);
					col.setEditingSupport(new CSVEditorSupport(csvEditor, 0));
				}
			});
		} else if (header.equalsIgnoreCase("#")) {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					col.getColumn().setText("#");
					col.getColumn().setWidth(60);
					col.getColumn().setMoveable(false);
				}
			});
		} else {
			// With headers on, a non-empty name is compared against the current column names and
			// an empty name stays empty. With headers off, the title is always a single space.
			if (csvEditor.isHeadersOn()) {
				if (!header.isEmpty()) {
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							previousColumnNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false);
						}
					});
					// A header that already exists gets a '#' suffix
					for (String s : previousColumnNames) {
						if (s.equals(header)) {
							exists = true;
						}
					}
					if (exists) {
						final String fHeader = header;
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								col.getColumn().setText(fHeader + "#");
							}
						});
						// The check runs once, so a name gets at most one suffix: adding "Name"
						// while "Name" exists gives the title "Name#".
						header = header + "#";
					} else {
						final String fHeader = header;
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								col.getColumn().setText(fHeader);
							}
						});
					}
				} else {
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							col.getColumn().setText("");
						}
					});
				}
			} else {
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						col.getColumn().setText(" ");
					}
				});
			}

			display.syncExec(new Runnable() {
				@Override
				public void run() {
					col.getColumn().setImage(SharedImages.CHECKDISABLED);

					col.getColumn().setWidth(100);
					col.getColumn().setResizable(true);
					col.getColumn().setMoveable(true);
					csvEditor.getSite().setSelectionProvider(csvEditor.getTableViewer());
					// Editing support and the selection listener are bound to the index the column
					// had when it was created.
					col.setEditingSupport(new CSVEditorSupport(csvEditor, index));

					CsvColumnSelectionListener columnSelectionListener = new CsvColumnSelectionListener(csvEditor, col,
							index);
					col.getColumn().addSelectionListener(columnSelectionListener);
					csvEditor.getListColumnListeners().add(columnSelectionListener);
				}
			});
		}
		if (addAction) {
			csvEditor.getListActions().add(new CsvActionColumnAdd(index, timestamp));
		}
		// Checked once per column, after the column is fully set up and registered.
		if (monitor.isCanceled()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Gives each model row a cell for the new column at index, holding fillText. Rows as wide as
	 * the table already hold it (columns read with the model) and are left as they are.
	 */
	private int fillColumn(int index, String fillText, int createdRows, IProgressMonitor monitor)
			throws InterruptedException {
		List<List<String>> model = (ArrayList<List<String>>) csvEditor.getModel();
		// With filling off, the running count passes through unchanged, which lets run() call this
		// method for every column.
		if (!fillColumn) {
			return createdRows;
		}
		// A one-element array lets the runnable on the display thread hand the column count back
		// to this thread.
		final int[] tableColumns = new int[1];
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				tableColumns[0] = csvEditor.getTable().getColumnCount();
			}
		});
		for (List<String> modelRow : model) {
			// The count already includes the new column, so a row that is one cell short gets the
			// cell inserted at index and its later cells shift right. For example, with 4 columns,
			// row [a,b,c] and index 1, the row becomes [a,"",b,c].
			if (modelRow.size() < tableColumns[0]) {
				modelRow.add(index, fillText);
			}
			// Counted whether or not a cell was inserted, which matches the per-row total given to
			// beginTask.
			createdRows++;
			if (createdRows % stepSize == 0) {
				// Progress is reported only in whole steps, so rows after the last multiple of
				// stepSize are reported only when done() is called.
				monitor.worked(stepSize);
				monitor.subTask("Filled " + decimalFormat.format(createdRows) + " cells");
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		}
		return createdRows;
	}
}
