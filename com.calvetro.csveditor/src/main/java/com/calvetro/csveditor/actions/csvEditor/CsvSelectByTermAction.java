/*
 * Opens CsvSelectTermDialog on the editor. The action holds no state beyond the editor reference.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectTermDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSelectByTermAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Select by key terms...";
	private CSVEditor csvEditor;	

	public CsvSelectByTermAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		CsvSelectTermDialog dialog = new CsvSelectTermDialog(this.csvEditor.getSite().getShell(), this.csvEditor);
		// Cancel returns without calling close(); every other return code closes the dialog
		// explicitly.
		if (dialog.open() == IDialogConstants.CANCEL_ID){
			return;
		}
		dialog.close();
	}
	
	@Override
	public void dispose() {
		
	}
}
