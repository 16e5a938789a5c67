package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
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
			// Any exception is discarded, so a failure gives no message.
			csvEditor.checkSelectedRows(true, false, false);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void dispose() {
	}
}
