/*
 * Reverts the most recent batch of column check toggles. run walks the editor's shared action
 * history from its newest entry and removes each trailing entry that has the TYPE_COL_CHECK type
 * and the same timestamp as lastAction, stopping at the first one that does not match. undoCheck
 * then flips the header image of each recorded column on the display thread.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.commons.SharedImages;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnCheck;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Undoes the latest batch of column check toggles (type 11 entries sharing lastAction's timestamp)
 * by flipping each header image back.
 */
public class CsvUndoColumnCheckRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Undo check/uncheck columns";
	private CSVEditor csvEditor;
	private CsvAction lastAction;
	private List<CsvAction> listActions = new ArrayList<>();
	private List<CsvAction> undoActions = new ArrayList<>();
	private Shell shell;
	/**
	 * Cached from SharedImages so undoCheck can compare a column's current image against them with
	 * equals.
	 */
	private final Image CHECK_ENABLED = SharedImages.CHECKENABLED;
	private final Image CHECK_DISABLED = SharedImages.CHECKDISABLED;

	public CsvUndoColumnCheckRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
		this.listActions = csvEditor.getListActions();
		this.shell = this.csvEditor.getSite().getShell();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long lastTimestamp = lastAction.getTimestamp();
		// The history must hold at least one entry; on an empty list this get throws.
		int counter = listActions.size() - 1;
		CsvAction ac = listActions.get(counter);

		// The walk runs from the end, so removing at counter never shifts the lower indices still
		// to be visited; undoActions therefore ends up newest first.
		for (; counter >= 0; counter--) {
			ac = listActions.get(counter);

			if (ac != null && ac.getTimestamp() == lastTimestamp && ac.getType() == CsvAction.TYPE_COL_CHECK) {
				undoActions.add(listActions.remove(counter));
			} else {
				break;
			}
		}

		undoCheck(monitor);
	}

	private void undoCheck(IProgressMonitor monitor) throws InterruptedException {
		try {
			monitor.beginTask(TASK_NAME, undoActions.size());

			for (CsvAction action : undoActions) {
				CsvActionColumnCheck checkAction = (CsvActionColumnCheck) action;

				// syncExec runs the image change on the display thread and waits for it, so
				// progress and cancellation are only checked after the column has actually
				// changed.
				shell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						int index = checkAction.getIndex();
						TableColumn[] tableColumns = csvEditor.getTable().getColumns();
						// Undoing a toggle is the same toggle. Any image other than CHECK_ENABLED,
						// the disabled one included, becomes CHECK_ENABLED.
						if (tableColumns[index].getImage().equals(CHECK_ENABLED))
							tableColumns[index].setImage(CHECK_DISABLED);
						else
							tableColumns[index].setImage(CHECK_ENABLED);
					}
				});

				monitor.worked(1);

				// Cancellation is checked after each toggle. Columns already flipped stay flipped,
				// and their entries stay removed from the history.
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}
}
