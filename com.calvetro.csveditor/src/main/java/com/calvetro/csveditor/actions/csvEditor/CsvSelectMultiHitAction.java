/*
 * Action that takes the row selected in the editor's table and asks the editor to show its
 * multihit data for that row. It first checks that a multihit file exists and that a row is
 * selected, and each failure ends in a dialog titled with the ID label.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSelectMultiHitAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String ID = "Show BLAST results...";

    public CsvSelectMultiHitAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(ID);
    }

    @Override
    public void dispose() {

    }

    @Override
    public void run() {
        if (!csvEditor.isMultiHit()) {
            MessageDialog.openWarning(csvEditor.getSite().getShell(), ID, "This document does not have any associated multihit file");
            return;
        }
        // getSelectionIndex returns -1 when no row is selected, so a negative index stops the
        // action here.
        int selectionIndex = csvEditor.getTable().getSelectionIndex();
        if (selectionIndex < 0) {
            MessageDialog.openWarning(csvEditor.getSite().getShell(), ID, "Please select a row first");
            return;
        }
        // The subject passed on is the text of column index 2, the third column, of the selected
        // row.
        String subject = csvEditor.getTable().getItem(selectionIndex).getText(2);

        try {
            csvEditor.showSelectMultiHit(selectionIndex, subject, 0);
        } catch (Exception e) {
            MessageDialog.openError(csvEditor.getSite().getShell(), ID, "Cannot read multihit file: " + e.getMessage());
        }
    }
}
