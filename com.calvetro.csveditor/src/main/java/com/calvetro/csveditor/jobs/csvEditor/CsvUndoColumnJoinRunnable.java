package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnJoin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Undoes a column join. It restores the headers and widths of the joined columns and takes each
 * row's joined value back to the first column's own part; the other cells were kept by the join.
 */
public class CsvUndoColumnJoinRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo join columns";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();
	private List<List<String>> model;
	private Shell shell;
	private List<String> row;
	private Exception failure;

	public CsvUndoColumnJoinRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		super();
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		listActions = csvEditor.getListActions();
		shell = csvEditor.getSite().getShell();
		// This is a raw cast: the model is treated as rows of string cells, indexed by column.
		model = (List) csvEditor.getModel();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		int counter = listActions.size() - 1;
		// Trailing actions with the last action's timestamp and type 12 are taken off the history
		// as one group, newest first.
		CsvAction ac = listActions.get(counter);
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_COL_JOIN)
				undoActions.add(listActions.remove(counter));
			else
				break;
		}
		undoJoin(monitor);
		if (failure instanceof InterruptedException)
			throw (InterruptedException) failure;
		if (failure != null)
			throw new InvocationTargetException(failure);
	}

	private void undoJoin(IProgressMonitor monitor) {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size());

			for (CsvAction action : undoActions) {
				CsvActionColumnJoin joinAction = (CsvActionColumnJoin) action;
				shell.getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						// indices[0] is the column that holds the joined value.
						int indices[] = joinAction.getIndices();
						String separator = joinAction.getSeparator();
						for (int i = 0; i < indices.length; i++) {
							// Every joined column gets a width of 100 and its header from before the join.
							csvEditor.getTable().getColumn(indices[i]).setWidth(100);
							csvEditor.getTable().getColumn(indices[i]).setText(joinAction.getHeaders()[i]);
						}
					
						for (int i = 0; i < model.size(); i++) {
							row = model.get(i);
							String value = row.get(indices[0]);
							// The join wrote the non-empty cells joined by the separator, so the
							// part ahead of the other cells' text is the first cell's own value.
							// For example, "a;b" over cells "", "a", "b" gives "".
							StringBuilder rest = new StringBuilder();
							for (int j = 1; j < indices.length; j++) {
								if (row.get(indices[j]).length() > 0) {
									rest.append(separator).append(row.get(indices[j]));
								}
							}
							String restText = rest.length() > 0 ? rest.substring(separator.length()) : "";
							if (value.equals(restText)) {
								row.set(indices[0], "");
							} else if (restText.length() > 0) {
								row.set(indices[0], value.substring(0, value.length() - rest.length()));
							}
							// Refreshes only this row's item, not the whole table.
							csvEditor.getTableViewer().update(row, null);
						}
					}
				});
				monitor.worked(1);
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} catch (Exception e) {
			failure = e;
		} finally {
			monitor.done();
		}
	}

}
