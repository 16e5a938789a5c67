/*
 * Action that opens the sequence trimming dialog for the editor's CSV file and closes it after
 * open returns.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.sequenceTrimmer.SequenceTrimmerDialog2;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSequenceTrimmerAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "Editing sequences...";

    public CsvSequenceTrimmerAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        // The dialog gets the column names as an array from the editor's utilities, called with
        // the three boolean flags true, false, false.
        SequenceTrimmerDialog2 dialog = new SequenceTrimmerDialog2(csvEditor.getSite().getShell(), csvEditor.getCsvFile(), csvEditor.getEditorUtils2().getColumnNamesAsArray(true,false,false));
        dialog.open();
        dialog.close();
    }

    @Override
    public void dispose() {
    }
}
