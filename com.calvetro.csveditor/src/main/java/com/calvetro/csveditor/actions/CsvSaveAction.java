package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Saves the active CSV editor through its doSave method.
 */
public class CsvSaveAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Save";
	
	/**
	 * Creates a new action
	 */
	public CsvSaveAction() {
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
		// No progress monitor is passed to the save.
		csvEditor.doSave(null);
	}

	@Override
	public void dispose() {
	}

}
