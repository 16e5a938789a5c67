/*
 * Deletes the checked rows of the active CSV editor, but only when the document has no unsaved
 * changes. run reads the checked row indices, passes them to deleteRows with a timestamp, and then
 * resets the model indices. On any failure it prints the trace, reports the failure unless it was
 * an interruption, and still resets the indices.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Delete the checked rows
 */
public class CsvDeleteCheckedRowsAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Delete checked rows...";
	private List<Integer> listSelectedRows;
	
	/**
	 * Create the action.
	 */
	public CsvDeleteCheckedRowsAction() {
		setText(TITLE);
	}
	
	/**
	 * Run the action
	 */
	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			
			return;
		}
		
		
		// The timestamp is read once, before the dirty check, and the same value is passed to
		// deleteRows.
		final long timestamp = System.currentTimeMillis();
		if (csvEditor.isDirty()) {
			
			MessageDialog.openInformation(csvEditor.getSite().getShell(), TITLE, "Please, save document before deleting");
			return;
		}
		
				try {
					listSelectedRows = csvEditor.getCheckedRowIndices(true, false);
					if (listSelectedRows.size() == 0) return;
					csvEditor.deleteRows(listSelectedRows, timestamp);
					// Model indices are reset after deleteRows returns. If it throws, the user is
					// told and the indices are reset in the handler below.
					csvEditor.resetModelIndices(true, false);
				} catch (Exception e) {
					e.printStackTrace();
					if (!(e instanceof InterruptedException))
						MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, "Deleting checked rows failed: " + (e.getCause() != null ? e.getCause() : e));
					// The reset is attempted even after a failure. An error from the reset is only
					// printed, so it does not replace the report already shown.
					try {
						csvEditor.resetModelIndices(true, false);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					return;
				}
					
	}

	public void dispose() {
		
	}
}
