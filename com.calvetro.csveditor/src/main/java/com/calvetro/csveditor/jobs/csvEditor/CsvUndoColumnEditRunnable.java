/*
 * Undoes a group of column renames in the CSV editor's table. The constructor takes the editor's
 * action list and shell. run pulls, from the end of that list, the actions that share the last
 * action's timestamp and the rename type. undoRename then puts each column's old header text back
 * on the UI thread and reports one unit of progress per action.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnEdit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class CsvUndoColumnEditRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo column rename";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	/**
	 * Filled by run newest first, because run walks the action list from its end.
	 */
	private List<CsvAction> undoActions = new ArrayList<>();
	private Shell shell;

	public CsvUndoColumnEditRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		super();
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		listActions = csvEditor.getListActions();
		shell = csvEditor.getSite().getShell();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		// Starts at the last entry, so listActions must not be empty. The walk stops at the first
		// action that differs in timestamp or type, so only the trailing group is taken.
		int counter = listActions.size() - 1;
		CsvAction ac = listActions.get(counter);
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_COL_RENAME)
				undoActions.add(listActions.remove(counter));
			else
				break;
		}
		undoRename(monitor);
	}

	private void undoRename(IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size());

			for (CsvAction action : undoActions) {
				CsvActionColumnEdit editAction = (CsvActionColumnEdit) action;
				shell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						int index = editAction.getIndex();
						csvEditor.getTableViewer().getTable().getColumn(index).setText(editAction.getOldText());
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
