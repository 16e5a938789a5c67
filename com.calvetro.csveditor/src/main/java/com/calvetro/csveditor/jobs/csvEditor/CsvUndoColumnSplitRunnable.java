/*
 * Undoes a group of column splits by merging the split columns back into the first one and
 * deleting the extra columns. run takes the trailing actions with the last action's timestamp and
 * the split type off the editor's action list. For each action, undoSplit looks up the columns by
 * their stored names, queues their removal, and rewrites every row of the model. It updates each
 * row in the viewer on the UI thread. Progress counts one unit per row per action.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnSplit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvUndoColumnSplitRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo split columns";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();
	private List<List<String>> model;
	private int[] splitIndices;
	private List<String> row;

	public CsvUndoColumnSplitRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		super();
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		listActions = csvEditor.getListActions();
		model = (List) csvEditor.getModel();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		int counter = listActions.size() - 1;
		CsvAction ac = listActions.get(counter);
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_COL_SPLIT)
				undoActions.add(listActions.remove(counter));
			else
				break;
		}
		undoSplit(monitor);
	}

	private void undoSplit(IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size() * model.size());
			for (CsvAction action : undoActions) {
				CsvActionColumnSplit splitAction = (CsvActionColumnSplit) action;
				List<String> splitNames = splitAction.getListSplitNames();
				csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// Column names are resolved to indices on the UI thread, and the result is
						// kept in the splitIndices field, which is read after syncExec returns.
						splitIndices = csvEditor.getEditorUtils2().getColumnIndicesAsArray(splitNames);
					}
				});
				// Starts at 1, so the first named column stays and holds the merged value.
				for (int i = 1; i < splitNames.size(); i++) {
					String fname = splitNames.get(i);
					// asyncExec queues each deletion on the UI thread and returns without waiting
					// for it.
					csvEditor.getSite().getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							csvEditor.deleteColumn(new String[] {fname}, false);
						}
					});
				}
				int firstColumn = splitIndices[0];
				for (int i = 0; i < model.size(); i++) {
					row = model.get(i);
					for (int j = 1; j < splitIndices.length; j++) {
						// Appends the separator and the next cell in turn. With separator ";" and
						// cells "a", "b" and "c", the first column becomes "a;b;c".
						row.set(firstColumn, row.get(firstColumn) + splitAction.getSeparator() + row.get(splitIndices[j]));
					}
					// A cell that was empty before the split, and so left untouched, comes back empty
					if (row.get(firstColumn).replace(splitAction.getSeparator(), "").isEmpty())
						row.set(firstColumn, "");
					csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							csvEditor.getTableViewer().update(row, null);
						}
					});
					monitor.worked(1);
					if (monitor.isCanceled())
						throw new InterruptedException();
				}
			}

		} finally {
			monitor.done();
		}
	}

}
