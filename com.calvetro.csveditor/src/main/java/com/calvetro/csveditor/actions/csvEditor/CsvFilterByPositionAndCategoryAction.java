/*
 * Editor-bound action that opens the dialog for filtering rows by position and category on the CSV
 * editor given at construction.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvFilterByPositionAndCategoryDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvFilterByPositionAndCategoryAction extends Action implements
		ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Filter by position and category";

	/**
	 * The editor is set once in the constructor and used on every run.
	 */
	private CSVEditor csvEditor;

	public CsvFilterByPositionAndCategoryAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvFilterByPositionAndCategoryAction()

	@Override
	public void run() {
		// The parent is the workbench shell; close is called once open returns.
		CsvFilterByPositionAndCategoryDialog dialog = new CsvFilterByPositionAndCategoryDialog(WorkspaceUtils.getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}//run()
	
	public void dispose() {
	}//dispose()
}//CsvFilterByPositionAndCategoryAction()
