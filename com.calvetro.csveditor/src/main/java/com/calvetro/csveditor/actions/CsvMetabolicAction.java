package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvMetabolicPathwaysDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * CSV metabolic pathways action
 * 
 * 
 */
public class CsvMetabolicAction extends Action implements ActionFactory.IWorkbenchAction {
	
	public static final String TITLE = "Metabolic pathways...";
	
	/**
	 * Creates a new action
	 */
	public CsvMetabolicAction() {
		setText(TITLE);
	}


	/**
	 * Runs the action.
	 */
	@Override
	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		// The dialog is parented on the editor site's shell and receives this editor.
		CsvMetabolicPathwaysDialog dialog = new CsvMetabolicPathwaysDialog(csvEditor.getSite().getShell(), csvEditor);
		// The result of open() is ignored. close() runs after both confirm and cancel.
		dialog.open();
		dialog.close();
	}


	@Override
	public void dispose() { }

	
}
