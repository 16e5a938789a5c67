package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowDelete;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Undoes the most recent batch of row deletions by putting the deleted rows back into the model
 * and table viewer.
 */
public class CsvUndoRowDeleteRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo delete rows";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<CsvAction>();
	private List<CsvAction> undoActions = new ArrayList<CsvAction>();
	private List<List<String>> model;
	private Shell shell;

	public CsvUndoRowDeleteRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		this.listActions = csvEditor.getListActions();
		this.shell = csvEditor.getSite().getShell();
	}

	@SuppressWarnings("unused")
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		/** get the timestamp of the last action */
		long lastTimestamp = lastAction.getTimestamp();
		// start at last element of list
		int counter = listActions.size() - 1;
		// Assumes the action list is not empty.
		CsvAction ac = listActions.get(counter);

		// iterate descending through the array and remove the actions. As soons as the actions
		// timestamp is not equal to the lasttimestamp of the last action we have to stop the
		// loop
		for (; counter >= 0; counter--) {
			// get the action
			ac = listActions.get(counter);
			// if the actions is equal to the last action and the type is set to delete (2)
			// we have to delete it
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_ROW_DEL) {
				// Removing the action from the editor's list means the same batch cannot be undone
				// twice. undoActions ends up newest-first.
				undoActions.add(listActions.remove(counter));
			}
			// if one of this conditions is false we have also to stop iterating
			else {
				// A batch is every trailing action with the last action's timestamp and the delete
				// type. The first null or non-matching action ends it.
				break;
			}
		}

		undoDelete(monitor);

	}

	private void undoDelete(IProgressMonitor monitor) throws InterruptedException {
		try {
			// initialise progress dialog
			monitor.beginTask(TASK_NAME, undoActions.size());

			// re-insert every deleted row
			model = (List<List<String>>) csvEditor.getModel();
			// Walking undoActions backwards re-inserts rows oldest-first, in the order the
			// deletions were recorded.
			for (int i = undoActions.size() - 1; i >= 0; i--) {
				final CsvActionRowDelete deleteAction = (CsvActionRowDelete) undoActions.get(i);
				// The model and viewer are changed on the UI thread. syncExec waits for each row,
				// so the cancel check only runs after that row is in place.
				shell.getDisplay().syncExec(new Runnable() {
					public void run() {
						List<String> row = deleteAction.getRow();

						// Column 0 of a restored row is always reset to "0" before it goes back
						// into the model.
						row.set(0, "0");
						model.add(deleteAction.getRowIndex(), row);
						csvEditor.getTableViewer().add(model.get(deleteAction.getRowIndex()));
					}
				});
				monitor.worked(1);
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}

}
