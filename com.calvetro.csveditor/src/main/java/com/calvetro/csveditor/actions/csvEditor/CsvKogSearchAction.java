/*
 * Editor-bound action that opens the KOG term dialog for the CSV editor given at construction.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyKOGSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvKogSearchAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Append KOG terms...";
	
	/**
	 * The editor is fixed at construction, so run needs no active-editor lookup.
	 */
	private CSVEditor csvEditor;
	
	public CsvKogSearchAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvKogSearchAction()

	@Override
	public void run() {
		// The dialog is parented to the editor site's shell; close is called once open returns.
		TaxonomyKOGSearchDialog dialog = new TaxonomyKOGSearchDialog(csvEditor.getSite().getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}//run()

	public void dispose() {
	}//dispose()

}//CsvKogSearchAction()
