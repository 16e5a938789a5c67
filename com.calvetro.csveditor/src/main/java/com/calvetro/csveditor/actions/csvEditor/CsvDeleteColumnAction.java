/*
 * After the user confirms, deletes the selected columns from the CSV editor by name. It then
 * refreshes the table's column listeners and calls checkAllColumns(false, false).
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for deleting selected columns of the {@code csvEditor}
 **/
public class CsvDeleteColumnAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Delete selected columns";
	private CSVEditor csvEditor;

	public CsvDeleteColumnAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		boolean res = MessageDialog.openConfirm(csvEditor.getSite().getShell(), TITLE,
				"Selected columns will be removed. \nAll data of theese columns will be lost. \nProceed?");
		// Declining the confirmation leaves the worksheet untouched.
		if (!res)
			return;
		try {
			// Names are collected with flags true, true, true. The refresh and checkAllColumns run
			// only when deleteColumn did not throw.
			List<String> listNames = csvEditor.getEditorUtils2().getColumnNamesAsList(true, true, true);
			csvEditor.deleteColumn(listNames, true);
			csvEditor.refreshTableViewerColumnListeners();
			csvEditor.checkAllColumns(false, false);
		} catch (Exception e) {
			// Any exception from these three steps ends in a warning that shows its message.
			MessageDialog.openWarning(csvEditor.getSite().getShell(), TITLE, "Failed deleting columns: " + e.getMessage());
		}
	}

	@Override
	public void dispose() {
	}
}
