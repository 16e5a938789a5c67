package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action that checks the selected rows
 **/
public class CsvCheckSelectedRowsAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Check selected rows";
	private CSVEditor csvEditor;

	/**
	 * Action that checks the selected rows
	 * 
	 * @param csvEditor
	 *            the {@link CSVEditor}
	 */
	public CsvCheckSelectedRowsAction(final CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		try {
			// Any exception is shown to the user and its trace is printed.
			csvEditor.checkSelectedRows(true, false, false);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(null, TITLE, e.toString());
		}
	}
	
	@Override
	public void dispose() {
	}
}
