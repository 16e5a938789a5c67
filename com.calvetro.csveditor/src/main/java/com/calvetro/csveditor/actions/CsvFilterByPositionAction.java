package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvFilterByPositionDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * CSV filter by position action
 * 
 * 
 */
public class CsvFilterByPositionAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Filter by position..";
	
	/**
	 * Creates a new action
	 */
	public CsvFilterByPositionAction() {
		setText(TITLE);
	}
	
	/**
	 * Runs the action.
	 */
	@Override
	public void run() {
		System.out.println("Run calling");
		CSVEditor csvEditor = null;
		csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if(csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		// The dialog is parented on the shell from WorkspaceUtils, not on the editor site's shell
		// as in most other actions.
		CsvFilterByPositionDialog dialog = new CsvFilterByPositionDialog(WorkspaceUtils.getShell(), csvEditor);
		// The result of open() is ignored, so close() runs whatever the user chose.
		dialog.open();
		dialog.close();
	}


	@Override
	public void dispose() { }

}
