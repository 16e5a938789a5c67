/*
 * Opens CsvScoreFilteringDialog for the editor and closes it after open() returns, whatever the
 * result code. The action keeps no state beyond the editor reference.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvScoreFilteringDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvScoreFilteringAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Filter best isoform or hit";
	private CSVEditor csvEditor;
	
	public CsvScoreFilteringAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}
	
	@Override
	public void run() {
		CsvScoreFilteringDialog dialog = new CsvScoreFilteringDialog(this.csvEditor.getSite().getShell(), this.csvEditor);
		dialog.open();
		dialog.close();
	}

	@Override
	public void dispose() {
		
	}
	
}
