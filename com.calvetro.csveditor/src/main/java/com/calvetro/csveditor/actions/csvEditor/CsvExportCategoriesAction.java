/*
 * Exports categories and clusters for the checked rows. It records the rows as the editor's
 * selected indices, stops with an error when none are checked, and otherwise passes the same list
 * to CsvExportCategoriesDialog.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvExportCategoriesDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvExportCategoriesAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Export categories and clusters...";
	
	private CSVEditor csvEditor;

	public CsvExportCategoriesAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		try {
			List<Integer> listCheckedRows = this.csvEditor.getCheckedRowIndices(true, true);
			// The indices are stored before the emptiness check, so an empty list also replaces
			// the earlier selection.
			this.csvEditor.setSelectedIndices(listCheckedRows);
			if (listCheckedRows.size() == 0){
				MessageDialog.openError(this.csvEditor.getSite().getShell(), "Export", "Please, select rows to export");
				return;
			}
			CsvExportCategoriesDialog dialog = new CsvExportCategoriesDialog(this.csvEditor.getSite().getShell(), this.csvEditor, listCheckedRows);
			// Cancel skips close(); any other result closes the dialog.
			if (dialog.open() == IDialogConstants.CANCEL_ID){
				return;
			}
			dialog.close();
		} catch (InvocationTargetException e1) {
			// The warning is generic and leaves out the exception's details; an
			// InterruptedException is ignored with no message.
			MessageDialog.openWarning(this.csvEditor.getSite().getShell(), "Export categories and clusters", "An error ocurred");
		} catch (InterruptedException e) {

		}
	}
	
	@Override
	public void dispose() {
		
	}
}
