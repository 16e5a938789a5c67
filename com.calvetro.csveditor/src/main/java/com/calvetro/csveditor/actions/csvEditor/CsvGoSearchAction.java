/*
 * Shows TaxonomyGOSearchDialog for the editor and closes it once open() returns, whatever the
 * result code. The action makes no dirty check and no row selection.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyGOSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvGoSearchAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Add GO terms";
	private CSVEditor csvEditor;	
	public CsvGoSearchAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		TaxonomyGOSearchDialog dialog = new TaxonomyGOSearchDialog(this.csvEditor.getSite().getShell(), this.csvEditor);
		dialog.open();
		dialog.close();
	}

	@Override
	public void dispose() {
		
	}
}
