/*
 * Hands row addition to the active CSV editor. run reports the error and stops when no editor is
 * active, and otherwise opens the editor's own add-rows dialog.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvAddRowsAction extends Action implements ActionFactory.IWorkbenchAction {
	public final static String TITLE = "Add rows";

	public CsvAddRowsAction() {
		setText(TITLE);
	}

	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();

            return;
        }
			csvEditor.openAddRowsDialog();
	}

	public void dispose() {

	}

}
