package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Saves the active CSV editor under a new name through doSaveAs.
 */
public class CsvSaveAsAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Save as...";
	
	/**
	 * Creates a new action
	 */
	public CsvSaveAsAction() {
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
		// The choice of the new file is left to the editor's doSaveAs.
		csvEditor.doSaveAs();
	}

	@Override
	public void dispose() {
	}

}
