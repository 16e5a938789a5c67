/*
 * Action that opens the sort dialog for the editor on the editor's shell. The class sorts nothing
 * itself and only closes the dialog when it returns something other than CANCEL.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSortDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSortAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "Sort...";

    public CsvSortAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        CsvSortDialog dialog = new CsvSortDialog(csvEditor.getSite().getShell(), csvEditor);
        // open returns once the dialog ends; a CANCEL result skips the extra close.
        int answer = dialog.open();
        if (answer == CsvSortDialog.CANCEL)
            return;
        else
            dialog.close();
    }

    @Override
    public void dispose() {
    }
}
