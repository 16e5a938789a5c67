package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowEdit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Undoes the most recent batch of cell edits by writing each cell's old text back into the model.
 */
public class CsvUndoRowEditRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo edit rows";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<CsvAction>();
	private List<CsvAction> undoActions = new ArrayList<CsvAction>();
	private List<List<String>> model;
	private Shell shell;

	public CsvUndoRowEditRunnable(CSVEditor csvEditor, CsvAction lastAction) {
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
			// if the actions is equal to the last action and the type is set to edit (3)
			// we have to undo it
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_ROW_EDIT) {
				// The action is taken out of the editor's list, so this batch cannot be undone
				// again.
				undoActions.add(listActions.remove(counter));
			}
			// if one of this conditions is false we have also to stop iterating
			else {
				// A batch is every trailing action with the last action's timestamp and the edit
				// type. The first null or non-matching action ends it.
				break;
			}
		}

		undoEdit(monitor);

	}

	private void undoEdit(IProgressMonitor monitor) throws InterruptedException {
		try {
			// initialise progress dialog
			monitor.beginTask(TASK_NAME, undoActions.size());

			// restore the old text of every edited cell
			model = (List<List<String>>) csvEditor.getModel();
			// Newest edit first. If one cell was edited twice in a batch, the oldest edit is
			// restored last and its old text is what remains.
			for (int i = 0; i < undoActions.size(); i++) {
				final CsvActionRowEdit editAction = (CsvActionRowEdit) undoActions.get(i);
				// The model row and viewer are updated on the UI thread. The worker waits for each
				// cell.
				shell.getDisplay().syncExec(new Runnable() {
					public void run() {
						List<String> row = model.get((editAction.getRowIndex()));
						row.set(editAction.getColumnIndex(), editAction.getOldText());
						csvEditor.getTableViewer().update(row, null);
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
