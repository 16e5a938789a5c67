/*
 * Workbench action that unchecks the rows selected in the given CSVEditor by calling
 * checkSelectedRows with all three flags false. Any exception from that call is shown in an error
 * dialog titled TITLE and does not propagate.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvUncheckSelectedRowsAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "Uncheck selected rows";

    public CsvUncheckSelectedRowsAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        try {
            // A failure is reported to the user.
            csvEditor.checkSelectedRows(false, false, false);
        } catch (Exception e) {
            // The exception's toString is appended, so the message shows both its class name and
            // its message.
            MessageDialog.openError(null, TITLE, "Could not uncheck the selected rows: " + e);
            return;
        }
    }

    @Override
    public void dispose() {
    }
}
