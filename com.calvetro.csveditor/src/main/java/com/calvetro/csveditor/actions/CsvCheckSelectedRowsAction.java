package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvCheckSelectedRowsAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Check selected rows";
	/**
	 * Create the action.
	 */
	public CsvCheckSelectedRowsAction() {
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
				try {
					// Any exception while checking rows is shown to the user and its trace is
					// printed.
					csvEditor.checkSelectedRows(true, false, false);
				} catch (Exception e) {
					e.printStackTrace();
					MessageDialog.openError(null, TITLE, e.toString());
					return;
				}
	}

	public void dispose() {
		
	}
}
