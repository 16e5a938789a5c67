package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvFilterByPositionAndCategoryDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * CSV filter by position and category action
 * 
 * 
 */
public class CsvFilterByPositionAndCategoryAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Filter by position and category";

	/**
	 * Creates a new action
	 */
	public CsvFilterByPositionAndCategoryAction() {
		setText(TITLE);
	}

	/**
	 * Runs the action.
	 */
	@Override
	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		// The dialog is parented on the shell from WorkspaceUtils, not on the editor site's shell.
		CsvFilterByPositionAndCategoryDialog dialog = new CsvFilterByPositionAndCategoryDialog(WorkspaceUtils.getShell(), csvEditor);
		// The return value of open() is not checked, so close() follows both confirm and cancel.
		dialog.open();
		dialog.close();
	}

	@Override
	public void dispose() {
	}

}
