package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnSort;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Undoes a column sort by putting the rows the action kept back into the editor's model.
 */
public class CsvUndoColumnSortRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo sort column";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();
	private Shell shell;

	public CsvUndoColumnSortRunnable(CSVEditor csvEditor, CsvAction lastAction) {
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
		// Trailing actions with the last action's timestamp and type 16 form the group, newest
		// first.
		CsvAction ac = listActions.get(counter);
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_COL_SORT)
				undoActions.add(listActions.remove(counter));
			else
				break;
		}
		undoSort(monitor);
	}

	private void undoSort(IProgressMonitor monitor) throws InterruptedException {
		try {
			// IProgressMonitor.UNKNOWN makes the monitor show indeterminate progress.
			monitor.beginTask(TASK_NAME, IProgressMonitor.UNKNOWN);
			for (CsvAction action : undoActions) {
				CsvActionColumnSort sortAction = (CsvActionColumnSort) action;
				// Each action puts its rows back into the editor's model. With several actions in a
				// group, the one handled last wins, and that is the oldest because undoActions is
				// newest first.
				shell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						List<List<String>> model = (List<List<String>>) csvEditor.getModel();
						model.clear();
						model.addAll(sortAction.getModel());
						csvEditor.getTableViewer().refresh();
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
