/*
 * Menu action that opens the dialog for switching database formats on the active CSV editor, and
 * shows the editor's no-editor error when nothing is active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyGISwitchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class TaxonomySwitchFormatsAction extends Action implements
		ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Switch database formats...";

	public TaxonomySwitchFormatsAction() {
		setText(TITLE);
	}//TaxonomySwitchFormatsAction()

	public void dispose() {
	}//dispose()

	@Override
	public void run() {
		// The editor is resolved at run time, so one action instance serves whichever CSV editor
		// is active when it fires.
		CSVEditor csvEditor = (CSVEditor)WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}

		// close is called once open returns.
		TaxonomyGISwitchDialog dialog = new TaxonomyGISwitchDialog(WorkspaceUtils.getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}//run()

}//TaxonomySwitchFormatsAction()
