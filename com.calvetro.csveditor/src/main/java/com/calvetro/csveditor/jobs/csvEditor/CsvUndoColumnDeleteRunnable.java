/*
 * Reverts the most recent group of column removals. It collects, from the end of the editor's
 * action list, every consecutive column-delete action with the given action's timestamp, the same
 * way the column-add undo does. Nothing is added to or removed from the model here. Each deleted
 * column is restored on the UI thread by finding its table column by its marked title, then giving
 * back the plain name, a width of 100 and the CHECK_DISABLED image. Cancellation is checked after
 * each column and ends the operation with InterruptedException.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnDelete;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.TableColumn;

public class CsvUndoColumnDeleteRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo column remove";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();

	public CsvUndoColumnDeleteRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		this.listActions = csvEditor.getListActions();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		int counter = listActions.size() - 1;
		CsvAction ac = listActions.get(counter);

		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);

			// Matches only TYPE_COL_DELETE actions, and scanning stops at the first action that
			// differs.
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_COL_DELETE) {
				undoActions.add(listActions.remove(counter));
			} else {
				break;
			}
		}

		undoDelete(monitor);
	}

	private void undoDelete(IProgressMonitor monitor) throws InterruptedException {
		try {
			// Progress counts one unit per collected action.
			monitor.beginTask(TASK_NAME, undoActions.size());

			for (CsvAction action : undoActions) {
				CsvActionColumnDelete deleteAction = (CsvActionColumnDelete) action;
				final String columnName = deleteAction.getName();
				monitor.subTask("Restoring column: " + columnName);

				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// a removed column stays in the table with a "!@_" prefix; restore it
						TableColumn[] tableColumns = csvEditor.getTable().getColumns();
						// The scan starts at index 2, so the first two table columns are never
						// considered. It does not stop at a match, so every column carrying the
						// marked name is restored.
						for (int i = 2; i < tableColumns.length; i++) {
							String cn = tableColumns[i].getText();
							if (("!@_" + columnName).equals(cn)) {
								tableColumns[i].setText(columnName);
								tableColumns[i].setWidth(100);
								tableColumns[i].setImage(CSVEditor.CHECK_DISABLED);
							}
						}
					}
				});

				// Cancellation is checked once per restored name, after its columns have been
				// updated.
				if (monitor.isCanceled())
					throw new InterruptedException();
			}

		} finally {
			monitor.done();
		}
	}
}
