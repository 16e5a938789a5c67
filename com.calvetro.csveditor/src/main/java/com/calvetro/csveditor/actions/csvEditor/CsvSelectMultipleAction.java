/*
 * Menu action that opens the multiple-criteria selection dialog on the editor's shell and hands it
 * the editor; this action itself only closes the dialog when it did not return CANCEL.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectMultiDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSelectMultipleAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "Select by multiple criteria...";

    public CsvSelectMultipleAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        CsvSelectMultiDialog dialog = new CsvSelectMultiDialog(csvEditor.getSite().getShell(), csvEditor);
        // open blocks until the dialog ends and returns the code of the button that ended it.
        int answer = dialog.open();
        if (answer == CsvSelectMultiDialog.CANCEL)
            return;
        else
            dialog.close();
    }

    @Override
    public void dispose() {

    }
}
