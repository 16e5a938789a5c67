package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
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
            // Any exception ends the action with no message shown to the user.
            csvEditor.checkSelectedRows(false, false, false);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void dispose() {
    }
}
