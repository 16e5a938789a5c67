/*
 * Menu action that only shows CsvCombineDialog for the editor it was built with.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvCombineDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action that opens the dialog for combining a worksheet
 **/
public class CsvCombineWorksheetAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Combine worksheet...";
	private CSVEditor csvEditor;

	/**
	 * @param csvEditor
	 *            the {@link CSVEditor}
	 */
	public CsvCombineWorksheetAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		CsvCombineDialog dialog = new CsvCombineDialog(csvEditor.getSite().getShell(), csvEditor);
		// close is called only when open did not return CANCEL.
		if (dialog.open() == Window.CANCEL)
			return;
		dialog.close();
	}
	
	@Override
	public void dispose() {
	}
}
