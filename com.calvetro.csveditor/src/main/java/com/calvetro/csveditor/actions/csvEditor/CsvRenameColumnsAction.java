/*
 * Opens CsvRenameColumnDialog and marks the editor modified once the user confirms. A cancel
 * returns early and leaves the modified flag as it was.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvRenameColumnDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvRenameColumnsAction extends Action implements ActionFactory.IWorkbenchAction {
	
	private CSVEditor csvEditor;
	
	public CsvRenameColumnsAction(CSVEditor csvEditor){
		super();
		this.csvEditor = csvEditor;
		setText("Rename selected columns");
	}

	@Override
	public void run() {
		try{
			CsvRenameColumnDialog dialog = new CsvRenameColumnDialog(this.csvEditor);
			if (dialog.open() == IDialogConstants.CANCEL_ID){
				return;
			}
			// Marked modified only after a confirmed dialog; an exception leaves the flag
			// unchanged and is reported to the user.
			csvEditor.setModified(true);
		} catch(Exception ex){
			MessageDialog.openError(null, "Rename selected columns", "Renaming the selected columns failed: " + ex.getMessage());
			// The error box is always shown, but the stack trace is printed only when the editor
			// is in debug mode.
			if (csvEditor.getDebug()){
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void dispose() {
		
	}

}
