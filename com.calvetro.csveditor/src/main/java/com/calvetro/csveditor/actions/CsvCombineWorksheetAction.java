/*
 * Opens the combine dialog for the active CSV editor. When no editor is active, it reports the
 * error and stops.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvCombineDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvCombineWorksheetAction extends Action implements ActionFactory.IWorkbenchAction  {
	public static final String TITLE = "Combine worksheet...";
	
	/**
	 * Create the action.
	 */
	public CsvCombineWorksheetAction() {
		setText(TITLE);
	}
	
	/**
	 * Run the action
	 */
	public void run() {
		CSVEditor csvEditor = (CSVEditor)WorkspaceUtils.getActiveEditor();
		
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			
			return;
		}
		
		// shows the combine dialog
		CsvCombineDialog dialog = new CsvCombineDialog(csvEditor.getSite().getShell(), csvEditor);
		// On cancel the action returns without calling close. On any other return code, close is
		// called explicitly after open returns.
		if (dialog.open() == CsvCombineDialog.CANCEL) return;
		
		dialog.close();
	}
	
	public void dispose() {
		
	}
}
