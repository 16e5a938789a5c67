/*
 * Editor-bound action that exports annotation for the checked rows of its CSV editor. It refuses
 * to start when no row is checked, and otherwise opens the export dialog in the CSV file's folder
 * with those row indices.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvExportAnnotationDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvExportAnnotationAction extends Action implements
		ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Export annotation file...";

	private CSVEditor csvEditor;

	public CsvExportAnnotationAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvExportAnnotationAction()

	@Override
	public void run() {
		try {
			// With no checked rows a warning is shown and the dialog is never opened.
			List<Integer> listRowIndices = csvEditor.getCheckedRowIndices(true, true);
			if (listRowIndices.size() == 0) {
				MessageDialog.openWarning(csvEditor.getSite().getShell(), "Export annotation", "Check one row at least for exporting");
				return;
			}//if
	
			// The output folder defaults to the parent directory of the editor's CSV file.
			CsvExportAnnotationDialog dialog = new CsvExportAnnotationDialog(csvEditor.getSite().getShell(), csvEditor,
					csvEditor.getCsvFile().getParent(), listRowIndices);

			// On cancel the method returns at once and close is not called.
			if (dialog.open() == IDialogConstants.CANCEL_ID) {
				return;
			}//if
			dialog.close();
		} catch (InvocationTargetException e1) {
			// An InvocationTargetException raised in this block becomes a generic warning; an
			// InterruptedException ends the action silently.
			MessageDialog.openWarning(csvEditor.getSite().getShell(), TITLE, "Failed exporting data");
		} catch (InterruptedException e) {
			//OK
		}//try
	}//run()

	public void dispose() {
	}//dispose()
}//CsvExportAnnotationAction()
