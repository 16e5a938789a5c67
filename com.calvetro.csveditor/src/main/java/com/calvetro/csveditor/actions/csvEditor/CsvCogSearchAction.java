/*
 * Editor-bound action that opens the COG term dialog for the CSV editor it was built with.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyCOGSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action: open the dialog for appending COG terms
 */
public class CsvCogSearchAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Append COG terms...";

	/**
	 * The editor is fixed at construction, so this action needs no active-editor lookup or null
	 * check before use.
	 */
	private CSVEditor csvEditor;

	public CsvCogSearchAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvCogSearchAction()

	@Override
	public void run() {
		// The dialog is parented to the shell of this editor's own site.
		TaxonomyCOGSearchDialog dialog = new TaxonomyCOGSearchDialog(csvEditor.getSite().getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}//run()

	public void dispose() {
	}//dispose()
	
}//CsvCogSearchAction()
