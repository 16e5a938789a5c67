/*
 * Opens the dialog that links a sequence database to the worksheet of the active CSV editor, after
 * reporting the error and stopping when no editor is active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.csvEditor.dialogs.CsvAssociateSequenceDatabaseDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvAssociateDatabaseAction extends Action implements ActionFactory.IWorkbenchAction{
	public static final String TITLE = "Link sequence database";
	public CsvAssociateDatabaseAction() {
		setText(TITLE);
	}
	@Override
	public void run() {
		CSVEditor 	csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			
			return;
		}
			
		// Besides the shell and the editor, the dialog receives the column names from
		// getColumnNamesAsArray(true, false, false) and the parent directory of the editor's CSV
		// file.
		CsvAssociateSequenceDatabaseDialog dialog = new CsvAssociateSequenceDatabaseDialog(csvEditor.getSite().getShell(), 
																			csvEditor,
																			csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false),
																			csvEditor.getCsvFile().getParent());
		dialog.open();
	}
	public void dispose() {
		
	}
}
