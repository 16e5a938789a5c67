/*
 * Opens CsvMetabolicPathwaysDialog for the editor and closes it after open() returns, ignoring the
 * return code. The action keeps no state beyond the editor reference.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvMetabolicPathwaysDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvMetabolicAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Metabolic pathways...";
	private CSVEditor csvEditor;
	
	public CsvMetabolicAction(CSVEditor csvEditor){
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		CsvMetabolicPathwaysDialog dialog = new CsvMetabolicPathwaysDialog(this.csvEditor.getSite().getShell(), this.csvEditor);
		dialog.open();
		dialog.close();
	}

	@Override
	public void dispose() {
		
	}
	
	
}
