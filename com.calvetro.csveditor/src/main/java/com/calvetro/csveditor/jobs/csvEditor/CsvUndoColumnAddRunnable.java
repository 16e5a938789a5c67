/*
 * Reverts the most recent group of column additions. run pulls from the end of the editor's action
 * list every consecutive column-add action that shares the given action's timestamp. undoAdd then
 * removes each added column from the table widget, from the viewer column list and from every
 * model row, counting one unit of work per row per column. Cancellation is checked after each
 * column; the actions not yet undone are then returned to the action list before
 * InterruptedException is thrown.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnAdd;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

public class CsvUndoColumnAddRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo column add";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();
	private List<List<String>> model;
	private List<String> row;

	private Shell shell;

	@SuppressWarnings("unchecked")
	public CsvUndoColumnAddRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		this.listActions = csvEditor.getListActions();
		this.shell = this.csvEditor.getSite().getShell();
		this.model = (List) this.csvEditor.getModel();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		// Scanning stops at the first action that is null, has another timestamp or is not a
		// column add, so only the trailing group is taken. The list must not be empty, since it is
		// read once before the loop.
		int counter = listActions.size() - 1;
		CsvAction ac = listActions.get(counter);

		// collect the trailing column-add actions that share the last timestamp
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);

			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_COL_ADD) {
				// undoActions ends up ordered newest first.
				undoActions.add(listActions.remove(counter));
			} else {
				break;
			}
		}

		undoAdd(monitor);
	}

	private void undoAdd(IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size() * model.size());

			for (CsvAction action : undoActions) {
				CsvActionColumnAdd addAction = (CsvActionColumnAdd) action;
				int addedColumnIndex = addAction.getIndex();
				monitor.subTask("Deleting column: #" + addedColumnIndex);

				// syncExec disposes the column on the display thread and waits for it,
				// before the model rows are changed below.
				shell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						TableColumn[] tableColumns = csvEditor.getTable().getColumns();
						tableColumns[addedColumnIndex].dispose();
					}
				});

				List<TableViewerColumn> listTableViewerColumns = csvEditor.getTableViewerColumns();
				// The viewer column list and each row drop the same index as the disposed widget
				// column, which keeps the three aligned.
				listTableViewerColumns.remove(addedColumnIndex);

				for (List<String> row : model) {
					row.remove(addedColumnIndex);
					monitor.worked(1);
				}

				if (monitor.isCanceled()) {
					// Walks from the oldest collected action back to, but not including, the one
					// just undone, so they return to the list in their original order. For
					// example, with undoActions [A3, A2, A1] and a cancel after A3, A1 and then A2
					// are appended.
					for (int i = undoActions.size() - 1; undoActions.get(i) != action; i--)
						listActions.add(undoActions.get(i));
					throw new InterruptedException();
				}
			}
		} finally {
			monitor.done();
		}
	}
}
