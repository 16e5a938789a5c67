package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvRenameColumnDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * CSV rename column name action
 * 
 * 
 */
public class CsvRenameColumnsAction extends Action implements ActionFactory.IWorkbenchAction {
	
	/**
	 * Creates a new action
	 */
	public CsvRenameColumnsAction() {
		setText("Rename selected columns");
	}
	/**
	 * Runs the action.
	 */
	@Override
	public void run() {

		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}

        try {
		
        	// This dialog takes only the editor, with no shell argument, unlike the other dialogs
        	// here.
        	CsvRenameColumnDialog dialog = new CsvRenameColumnDialog(csvEditor);
        	// Cancel returns before the editor is marked modified.
        	if (dialog.open() == IDialogConstants.CANCEL_ID) return;
        	csvEditor.setModified(true);
		} catch(Exception ex) {
			// Exceptions are printed only in debug mode. An error message is always shown.
			if (csvEditor.getDebug()) {
				ex.printStackTrace();
			}
			MessageDialog.openError(null, getText(), "Could not rename the selected columns: " + ex);
		}
	}
	@Override
	public void dispose() {
	}

}
