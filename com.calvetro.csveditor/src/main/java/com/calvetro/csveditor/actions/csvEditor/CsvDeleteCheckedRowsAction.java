package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for deleting the checked rows of a {@link CSVEditor}
 **/
public class CsvDeleteCheckedRowsAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Delete checked rows...";
	private CSVEditor csvEditor;

	private List<Integer> listSelectedRows;

	/**
	 * Action for deleting the checked rows of a {@link CSVEditor}
	 * 
	 * @param csvEditor
	 *            the {@link CSVEditor}
	 */
	public CsvDeleteCheckedRowsAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		// The timestamp is taken once before any checks and passed to deleteRows.
		final long timestamp = System.currentTimeMillis();
		// Deletion is refused while there are unsaved changes, so the user must save first.
		if (csvEditor.isDirty()) {
			MessageDialog.openInformation(csvEditor.getSite().getShell(), TITLE, "Please, save document before deleting");
			return;
		}
		try {
			listSelectedRows = csvEditor.getCheckedRowIndices(true, false);
			if (listSelectedRows.size() == 0)
				return;
			csvEditor.deleteRows(listSelectedRows, timestamp);
			// Model indices are reset only after deleteRows returns. Errors from either step are
			// reported to the user and the indices are reset again.
			csvEditor.resetModelIndices(true, false);
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				csvEditor.resetModelIndices(true, false);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (!(e1 instanceof InterruptedException))
				MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, "Error while deleting rows: " + (e1.getCause() != null ? e1.getCause() : e1));
		}
	}

	@Override
	public void dispose() {
	}
}
