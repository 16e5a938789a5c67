/*
 * Action that lets the user switch columns on or off through a dialog built on the editor's shell.
 * Any change comes from the dialog, since this action touches the editor only by passing it in and
 * closes the dialog only when the answer is not CANCEL.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSwitchColumnVisibilityDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvShowHideColumnsAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "Show/hide columns...";

    public CsvShowHideColumnsAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        CsvSwitchColumnVisibilityDialog dialog = new CsvSwitchColumnVisibilityDialog(csvEditor.getSite().getShell(), csvEditor);
        // open blocks and returns the code of the button that ended the dialog.
        int answer = dialog.open();
        if (answer == CsvSwitchColumnVisibilityDialog.CANCEL)
            return;
        else
            dialog.close();
    }

    @Override
    public void dispose() {
    }
}
