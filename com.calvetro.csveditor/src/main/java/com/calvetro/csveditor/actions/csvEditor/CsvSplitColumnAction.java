/*
 * Action that runs the column split dialog and, unless it was cancelled, refreshes the editor's
 * column listeners and marks the editor modified.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSplitColumnDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSplitColumnAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "Split selected columns";

    public CsvSplitColumnAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        CsvSplitColumnDialog dialog = new CsvSplitColumnDialog(csvEditor.getSite().getShell(), csvEditor);
        // Cancelling returns early, so the editor is neither refreshed nor flagged modified.
        int answer = dialog.open();
        if (answer == CsvSplitColumnDialog.CANCEL)
            return;
        else
            dialog.close();
        // Runs only after the dialog has closed, so the listeners are rebuilt against the table as
        // the dialog left it.
        csvEditor.refreshTableViewerColumnListeners();
        csvEditor.setModified(true);
    }

    @Override
    public void dispose() {
    }
}
