package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyGOSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * 
 * Adds a list of GO terms to the report
 * 
 */
public class CsvGoSearchAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Append GO terms...";

	/**
	 * Creates a new action
	 */
	public CsvGoSearchAction() {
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
		// The GO search dialog receives the editor it appends terms to.
		TaxonomyGOSearchDialog dialog = new TaxonomyGOSearchDialog(csvEditor.getSite().getShell(), csvEditor);
		// The result of open() is ignored. close() runs after both confirm and cancel.
		dialog.open();
		dialog.close();
	}
	
	@Override
	public void dispose() { }

}
