/*
 * Editor-bound action that opens the filter-by-position dialog for the CSV editor given at
 * construction.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvFilterByPositionDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action to open Csv filter dialog
 */
public class CsvFilterByPositionAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Filter by position...";

	/**
	 * The editor is fixed when the action is created, so run needs no active-editor check.
	 */
	private CSVEditor csvEditor;

	public CsvFilterByPositionAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvFilterByPositionAction()

	@Override
	public void run() {
		// The dialog is parented to the workbench shell from WorkspaceUtils, not to the editor
		// site's shell.
		CsvFilterByPositionDialog dialog = new CsvFilterByPositionDialog(WorkspaceUtils.getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}//run()

	public void dispose() {
	}//dispose()

}//CsvFilterByPositionAction()
