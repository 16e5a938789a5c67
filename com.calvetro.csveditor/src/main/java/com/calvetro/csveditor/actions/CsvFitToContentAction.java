package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Formats table so that each column fits its current content
 * 
 * 
 */
public class CsvFitToContentAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Fit to content";
	
	/**
	 * Creates a new action
	 */
	public CsvFitToContentAction() {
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
		// Any exception from fitToContent is only printed as a stack trace. No message reaches the
		// user.
		try {
			csvEditor.fitToContent();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * The action holds no resources, so dispose has nothing to release.
	 */
	@Override
	public void dispose() {}

}
