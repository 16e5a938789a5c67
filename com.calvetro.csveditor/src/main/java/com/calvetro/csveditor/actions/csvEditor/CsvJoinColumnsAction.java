/*
 * Opens CsvJoinColumnDialog. On any result other than cancel, it closes the dialog, refreshes the
 * table viewer's column listeners and marks the editor modified.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvJoinColumnDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.actions.ActionFactory;

public class CsvJoinColumnsAction extends Action implements ActionFactory.IWorkbenchAction {

	/**
	 * This is an instance constant rather than a static one, so it cannot be read without an
	 * action object.
	 */
	public final String TITLE = "Join selected columns";	
	private CSVEditor csvEditor;

	public CsvJoinColumnsAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		CsvJoinColumnDialog dialog = new CsvJoinColumnDialog(this.csvEditor.getSite().getShell(), this.csvEditor);
		if (dialog.open() == IDialogConstants.CANCEL_ID){
			return;
		}
		dialog.close();
		// Runs only after a confirmed dialog, so cancelling leaves both the listeners and the
		// modified flag untouched.
		this.csvEditor.refreshTableViewerColumnListeners();
		this.csvEditor.setModified(true);
	}

	@Override
	public void dispose() {
		
	}
}
