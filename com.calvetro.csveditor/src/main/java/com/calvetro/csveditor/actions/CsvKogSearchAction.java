package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyKOGSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * 
 * Adds a list of KOG terms to the report
 * 
 */
public class CsvKogSearchAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Append KOG terms...";

	/**
	 * Creates a new action
	 */
	public CsvKogSearchAction() {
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
		// The KOG search dialog receives the editor it appends terms to.
		TaxonomyKOGSearchDialog dialog = new TaxonomyKOGSearchDialog(csvEditor.getSite().getShell(), csvEditor);
		// The result of open() is ignored. close() runs after both confirm and cancel.
		dialog.open();
		dialog.close();
	}
	
	@Override
	public void dispose() { }

}
