/*
 * Opens CsvSearchDialog for the editor. The action does no selection or dirty checks of its own.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSearchAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Search and replace...";
	private CSVEditor csvEditor;
	
	public CsvSearchAction(CSVEditor csvEditor){
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	
	@Override
	public void run() {
		CsvSearchDialog dialog = new CsvSearchDialog(this.csvEditor.getSite().getShell(), this.csvEditor);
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
