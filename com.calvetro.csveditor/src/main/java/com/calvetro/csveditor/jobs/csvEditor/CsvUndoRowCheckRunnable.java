/*
 * Undoes a group of row check or uncheck actions by writing the opposite flag back into the first
 * cell of each affected row. run takes the trailing actions with the last action's timestamp and
 * the check type off the editor's action list. undoCheck handles them one by one on the UI thread
 * and refreshes each changed row in the viewer.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowCheck;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class CsvUndoRowCheckRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo check/uncheck rows";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();
	private List<List<String>> model;
	/**
	 * Set inside the UI runnable and read in the same runnable, once per action.
	 */
	private List<String> row;
	private Shell shell;
	public CsvUndoRowCheckRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		super();
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		listActions = csvEditor.getListActions();
		shell = csvEditor.getSite().getShell();
		model = (List) csvEditor.getModel();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		int counter = listActions.size() - 1;
		CsvAction ac = listActions.get(counter);
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_ROW_CHECK)
				undoActions.add(listActions.remove(counter));
			else
				break;
		}
		undoCheck(monitor);
	}

	private void undoCheck(IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size());
			for (CsvAction action : undoActions) {
				CsvActionRowCheck checkAction = (CsvActionRowCheck) action;
				shell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						row = model.get(checkAction.getRowIndex());
						// Cell 0 holds "1" or "0". An action recorded as checked is undone to "0",
						// and an unchecked one to "1".
						String value = "0";
						if(!checkAction.isChecked()) {
							value = "1";
						} 
						row.set(0, value);
						// update with null properties refreshes the display of the whole row from
						// the changed model row.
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
