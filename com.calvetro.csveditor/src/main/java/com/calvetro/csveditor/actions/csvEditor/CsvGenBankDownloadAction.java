/*
 * Opens CsvGenBankDownloadDialog for the owning editor. The action does no row checks, dirty check
 * or error handling of its own.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvGenBankDownloadDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.actions.ActionFactory;

public class CsvGenBankDownloadAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Download GenBank Accession files";
	private CSVEditor csvEditor;
	
	public CsvGenBankDownloadAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);		
	}

	@Override
	public void run() {
		CsvGenBankDownloadDialog dialog = new CsvGenBankDownloadDialog(this.csvEditor.getSite().getShell(), this.csvEditor);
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
