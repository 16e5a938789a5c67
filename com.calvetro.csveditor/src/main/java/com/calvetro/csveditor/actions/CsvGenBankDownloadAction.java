package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvGenBankDownloadDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.actions.ActionFactory;

/**
 * 
 * Downloads accession files from GenBank 
 *
 */
public class CsvGenBankDownloadAction extends Action implements ActionFactory.IWorkbenchAction {
	
	public static final String TITLE = "Download GenBank accession files...";
	
	/**
	 * Creates a new action
	 */
	public CsvGenBankDownloadAction() {
		setText(TITLE);
	}
	
	/**
	 * Runs the action 
	 */
	@Override
	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		// The dialog is parented on the editor site's shell and works on this editor.
		CsvGenBankDownloadDialog dialog = new CsvGenBankDownloadDialog(csvEditor.getSite().getShell(), csvEditor);
		// Cancel returns at once. Only a confirmed dialog reaches the explicit close().
		if (dialog.open() == IDialogConstants.CANCEL_ID) return;
		dialog.close();
	}
	
	/**
	 * The action holds no fields, so dispose has nothing to release.
	 */
	@Override
	public void dispose() { }

	
}
