/*
 * Undoes a group of column hides by giving each hidden column back its width from before the hide.
 * run takes the trailing actions with the last action's timestamp and the hide type off the end of
 * the editor's action list. undoHide then applies them one by one on the UI thread.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnHide;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvUndoColumnHideRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo hide columns";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();

	public CsvUndoColumnHideRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		super();
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		listActions = csvEditor.getListActions();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		// Removing by index while counting down keeps the lower indices still to visit valid. For
		// example, three hide actions with one timestamp at the end of the list are all removed,
		// and undoActions holds them newest first.
		int counter = listActions.size() - 1;
		CsvAction ac = listActions.get(counter);
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_COL_HIDE)
				undoActions.add(listActions.remove(counter));
			else
				break;
		}
		undoHide(monitor);
	}

	private void undoHide(IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size());

			for (CsvAction action : undoActions) {
				CsvActionColumnHide hideAction = (CsvActionColumnHide) action;
				int columnIndex = hideAction.getRowIndex();
				// syncExec waits until the UI thread has set the width before the next action is
				// handled.
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						csvEditor.getTable().getColumn(columnIndex).setWidth(hideAction.getPreviousWidth());
					}
				});
			}
		} finally {
			monitor.done();
		}
	}

}
