/*
 * Editor-bound action, titled as unsetting the default worksheet, that calls the editor's
 * saveAsDefaultWorksheet with no path argument.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvUndoSetDefaultWorksheetAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String	TITLE	= "Unset as default worksheet";

	private CSVEditor csvEditor;

	public CsvUndoSetDefaultWorksheetAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvUndoSetDefaultWorksheetAction()

	@Override
	public void run() {
		// Calls the no-argument overload, in contrast to the set action, which passes the CSV
		// file's absolute path.
		csvEditor.saveAsDefaultWorksheet();
	}

	public void dispose() {
	}

}
