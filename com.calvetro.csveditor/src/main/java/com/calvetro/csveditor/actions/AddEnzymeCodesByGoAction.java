/*
 * Menu action that opens the dialog for adding enzyme codes from GO terms, applied to whichever
 * CSV editor is active when the action runs.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.AddEnzymeCodesByGoDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for adding enzyme codes based on GO terms
 **/
public class AddEnzymeCodesByGoAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Add Enzyme codes by GO terms";
	private CSVEditor csvEditor;
	
	/**
	 * Action for adding enzyme codes based on GO terms
	 *
	 * @param csvEditor
	 */
	public AddEnzymeCodesByGoAction(final CSVEditor csvEditor) {
		setText(TITLE);
		this.csvEditor = csvEditor;
	}

	@Override
	public void run() {
		// Uses the active editor, not the field set in the constructor; the cast assumes that
		// editor is a CSVEditor.
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		AddEnzymeCodesByGoDialog dialog = new AddEnzymeCodesByGoDialog(csvEditor.getSite().getShell(), csvEditor);
		dialog.open();
		// close is called whatever open returned.
		dialog.close();
	}
	
	
	@Override
	public void dispose() {
	}
}
