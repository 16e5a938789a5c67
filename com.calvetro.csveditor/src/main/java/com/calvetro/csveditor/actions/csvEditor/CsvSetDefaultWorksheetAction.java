/*
 * Editor-bound action that records its editor's CSV file as the default worksheet by handing the
 * editor that file's absolute path.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSetDefaultWorksheetAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String	TITLE	= "Set as default worksheet";

	private CSVEditor csvEditor;

	public CsvSetDefaultWorksheetAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvSetDefaultWorksheetAction()

	@Override
	public void run() {
		// getCsvFile must return a file here, because its absolute path is read with no null
		// check.
		csvEditor.saveAsDefaultWorksheet(csvEditor.getCsvFile().getAbsolutePath());
	}

	public void dispose() {
	}

}
