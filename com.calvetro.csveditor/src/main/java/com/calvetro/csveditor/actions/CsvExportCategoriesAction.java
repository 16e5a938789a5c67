package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvExportCategoriesDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Exports categories
 *
 */
public class CsvExportCategoriesAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Export categories and clusters...";

	/**
	 * Creates a new action
	 */
	public CsvExportCategoriesAction() {
		setText(TITLE);
	}

	/**
	 * Runs the action.
	 */
	@Override
	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		
		try {

			List<Integer> listCheckedRows = csvEditor.getCheckedRowIndices(true,true);

			// The checked rows become the editor's selection before the empty check. The selection
			// is therefore set even when no row is checked and the action stops.
			csvEditor.setSelectedIndices(listCheckedRows);

			// An empty list shows an error and returns before the dialog is created.
			if(listCheckedRows.size() == 0) {
				MessageDialog.openError(csvEditor.getSite().getShell(), "Export", "Please, select rows to export");
				return;
			}
			
			CsvExportCategoriesDialog dialog = new CsvExportCategoriesDialog(csvEditor.getSite().getShell(), csvEditor, listCheckedRows);
			if (dialog.open() == IDialogConstants.CANCEL_ID) {
				return;
			}
			dialog.close();
		} catch (InvocationTargetException e) {
			// An InvocationTargetException from the calls above shows a generic warning. An
			// InterruptedException is ignored.
			MessageDialog.openWarning(csvEditor.getSite().getShell(), "Export categories and clusters", "An error ocurred");			
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void dispose() {
	}

}
