package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvExportAnnotationDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Exports an annotation file for the checked rows
 *
 */
public class CsvExportAnnotationAction extends Action implements ActionFactory.IWorkbenchAction {

    public static final String TITLE = "Export annotation file...";

    /**
     * Creates a new action
     */
    public CsvExportAnnotationAction() {
        setText(TITLE);
    }

    /**
     * Runs the action.
     */
    @Override
    public void run() {

        // The cast requires the active editor to be a CSVEditor. A null result passes the cast and
        // is handled by the check below.
        CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}

        try {

            List<Integer> listRowIndices;

            listRowIndices = csvEditor.getCheckedRowIndices(true,true);

            // Nothing is exported without at least one checked row, so the dialog is never built
            // with an empty index list.
            if(listRowIndices.size() == 0){
                MessageDialog.openWarning(csvEditor.getSite().getShell(),"Export annotation","Check one row at least for exporting");
                return;
            }

            // The dialog gets the CSV file's parent directory and the checked row indices.
            CsvExportAnnotationDialog csvExportAnnotationDialog = new CsvExportAnnotationDialog(csvEditor.getSite().getShell(), csvEditor, csvEditor.getCsvFile().getParent(),listRowIndices);
            // Cancel ends the action. Any other result closes the dialog.
            if (csvExportAnnotationDialog.open() == IDialogConstants.CANCEL_ID) {
                return;
            }
            csvExportAnnotationDialog.close();

        } catch (InvocationTargetException e) {
            // An InvocationTargetException from any call in the try block shows this warning. An
            // InterruptedException is ignored without a message.
            MessageDialog.openWarning(csvEditor.getSite().getShell(), "Export annotation file...", "Failed exporting data");
        } catch (InterruptedException e) {
        }

    }

    @Override
    public void dispose() {
    }

}
