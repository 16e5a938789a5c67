/*
 * Opens the InterPro dialog for the active CSV editor, after reporting the error and stopping when
 * no editor is active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvInterproDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvAppendInterProAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Append InterPro data...";
	/**
	 * Create the action.
	 */
	public CsvAppendInterProAction() {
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

		CsvInterproDialog dialog = 
			new CsvInterproDialog(csvEditor.getSite().getShell(), csvEditor);
		// The return code of open is not checked, so close is called whichever way the dialog
		// ended.
		dialog.open();
		dialog.close();
	}

	public void dispose() {
		
	}
}
