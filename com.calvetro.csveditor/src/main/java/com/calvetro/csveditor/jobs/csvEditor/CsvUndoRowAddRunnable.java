/*
 * Undoes a group of row additions by removing the added rows from the editor's model and its table
 * viewer. run takes the trailing actions with the last action's timestamp and the add type off the
 * editor's action list. undoAdd then removes one row per action on the UI thread, with one unit of
 * progress each.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowAdd;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class CsvUndoRowAddRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo add rows";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();
	private List<List<String>> model;
	private Shell shell;

	public CsvUndoRowAddRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		super();
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		listActions = csvEditor.getListActions();
		shell = csvEditor.getSite().getShell();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		int counter = listActions.size() - 1;
		// Reading the last entry first means the action list must hold at least one action.
		CsvAction ac = listActions.get(counter);
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_ROW_ADD)
				undoActions.add(listActions.remove(counter));
			else
				break;
		}
		undoAdd(monitor);
	}

	private void undoAdd(IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size());

			model = (List) csvEditor.getModel();
			// Walks from the start of undoActions, so the newest recorded action is handled first.
			// Each removal shifts the later rows down by one, so every stored row index must match
			// the model as it is at that moment.
			for (int i = 0; i < undoActions.size(); i++) {
				final CsvActionRowAdd addAction = (CsvActionRowAdd) undoActions.get(i);
				shell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// List.remove by int index returns the removed row, and that same row
						// object is passed to the viewer so its table item is removed too.
						List<String> row = model.remove(addAction.getRowIndex());
						csvEditor.getTableViewer().remove(row);
					}
				});
				monitor.worked(1);
				// Cancel is checked only after a row is removed, so the current removal always
				// completes; the finally block still ends the task.
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}

}
