/*
 * Editor-bound action that opens the merge sequences dialog for the CSV editor given at
 * construction.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.csvEditor.dialogs.CsvMergeSequencesDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvMergeSequencesAction extends Action implements
		ActionFactory.IWorkbenchAction {

	public static final String		TITLE	= "Merge sequences...";

	/**
	 * The editor is set once in the constructor and used on every run.
	 */
	private CSVEditor csvEditor;

	public CsvMergeSequencesAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvMergeSequencesAction()

	@Override
	public void run() {
		// The dialog is parented to the editor site's shell; close is called once open returns.
		CsvMergeSequencesDialog dialog = new CsvMergeSequencesDialog(csvEditor.getSite().getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}//run()

	public void dispose() {
	}//dispose()

}//CsvMergeSequencesAction()
