/*
 * Opens the taxonomy COG search dialog for the active CSV editor, after reporting the error and
 * stopping when no editor is active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyCOGSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvCogSearchAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Append COG terms...";
	/**
	 * Create the action.
	 */
	public CsvCogSearchAction() {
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
		
		TaxonomyCOGSearchDialog dialog = new TaxonomyCOGSearchDialog(csvEditor.getSite().getShell(), csvEditor);
		// The value returned by open is ignored, so close runs after both confirming and
		// cancelling.
		dialog.open();
		dialog.close();
	}

	public void dispose() {
		
	}
}
