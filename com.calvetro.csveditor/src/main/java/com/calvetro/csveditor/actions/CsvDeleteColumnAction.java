/*
 * Deletes the selected columns of the active CSV editor once the user confirms. run takes the
 * names from getColumnNamesAsList(true, true, true) and passes them to deleteColumn. It then
 * refreshes the table viewer's column listeners and calls checkAllColumns(false, false).
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvDeleteColumnAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Delete selected columns";
	/**
	 * Create the action.
	 */
	public CsvDeleteColumnAction() {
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
		
			boolean res = MessageDialog.openConfirm(csvEditor.getSite().getShell(), TITLE, 
					"Selected columns will be removed. \nAll data of theese columns will be lost. \nProceed?");
			// Declining the confirmation leaves the worksheet untouched.
			if (!res) return;
			try {
				List<String> listNames = csvEditor.getEditorUtils2().getColumnNamesAsList(true, true, true);
				csvEditor.deleteColumn(listNames, true);
				csvEditor.refreshTableViewerColumnListeners();
				csvEditor.checkAllColumns(false, false);
			} catch (Exception e) {
				// An exception from any of the three steps is shown with its message, and the
				// steps after the failing one are skipped.
				MessageDialog.openWarning(csvEditor.getSite().getShell(), 
						TITLE, 
						"Failed deleting columns: " + e.getMessage());
			}
		
	}

	public void dispose() {
		
	}
}
