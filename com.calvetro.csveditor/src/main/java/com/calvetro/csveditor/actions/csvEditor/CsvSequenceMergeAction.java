/*
 * Action that opens the merge-by-subject dialog on the editor's shell with the editor as input,
 * and closes it once open returns, whatever button ended it.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.csvEditor.dialogs.CsvMergeSequencesDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSequenceMergeAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "Merging sequences by common subject...";

    public CsvSequenceMergeAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        CsvMergeSequencesDialog dialog = new CsvMergeSequencesDialog(csvEditor.getSite().getShell(), csvEditor);
        // open blocks until the dialog is dismissed, so close runs only afterwards.
        dialog.open();
        dialog.close();
    }

    @Override
    public void dispose() {

    }
}
