package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnJoin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Undoes a column join. It restores the headers and widths of the joined columns and splits each
 * row's joined value back across them.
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
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == 12)
				undoActions.add(listActions.remove(counter));
			else
				break;
		}
		undoJoin(monitor);
	}

	private void undoJoin(IProgressMonitor monitor) {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size());

			for (CsvAction action : undoActions) {
				CsvActionColumnJoin joinAction = (CsvActionColumnJoin) action;
				shell.getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						// indices[0] is the column that holds the joined value, and its pieces go
						// back in index order.
						int indices[] = joinAction.getIndices();
						String separator = joinAction.getSeparator();
						for (int i = 0; i < indices.length; i++) {
							// Every joined column gets a width of 100, and the "!@_" marker is
							// stripped from its header.
							csvEditor.getTable().getColumn(indices[i]).setWidth(100);
							csvEditor.getTable().getColumn(indices[i]).setText(csvEditor.getTable()
									.getColumn(indices[i]).getText().replace("!@_", ""));
						}
					
						for (int i = 0; i < model.size(); i++) {
							row = model.get(i);
							String value = row.get(indices[0]);
							if (value != null && value.length() > 0) {
								// Pattern.quote makes the separator literal, so "|" or "." are not
								// read as regex. For example, "a;b" with ";" over three indices
								// gives "a", "b", "". split also drops trailing empty pieces, so
								// "a;;" fills only the first column.
								String vals[] = value.split(Pattern.quote(separator));
								for (int j = 0; j < indices.length; j++) {
									if (j < vals.length)
										row.set(indices[j], vals[j]);
									else
										row.set(indices[j], "");
								}
							} else {
								// A null or empty joined value clears every target cell.
								for (int j = 0; j < indices.length; j++) {
									row.set(indices[j], "");
								}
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

		} finally {
			monitor.done();
		}
	}

}
