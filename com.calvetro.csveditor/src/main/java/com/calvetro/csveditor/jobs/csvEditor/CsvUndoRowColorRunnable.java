/*
 * Undoes a group of row background color changes by giving each table item its color from before
 * the change. run takes the trailing actions with the last action's timestamp and the color type
 * off the editor's action list. undoColor restores them one at a time on the UI thread, with one
 * unit of progress each.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowColor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class CsvUndoRowColorRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo set background color";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();
	private Shell shell;

	public CsvUndoRowColorRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		super();
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		listActions = csvEditor.getListActions();
		shell = csvEditor.getSite().getShell();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		// Counting down from the end keeps the remaining indices valid while matching actions are
		// removed, and undoActions ends up newest first.
		int counter = listActions.size() - 1;
		CsvAction ac = listActions.get(counter);
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);
			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_ROW_COLOR)
				undoActions.add(listActions.remove(counter));
			else
				break;
		}
		undoColor(monitor);
	}

	private void undoColor(IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size());
			for (CsvAction action : undoActions) {
				CsvActionRowColor colorAction = (CsvActionRowColor) action;
				shell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// The stored row index is used as a position in the SWT table;
						// Table.getItem throws IllegalArgumentException for an index outside the
						// item count.
						TableItem item = csvEditor.getTable().getItem(colorAction.getRowIndex());
						item.setBackground(colorAction.getOldColor());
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
