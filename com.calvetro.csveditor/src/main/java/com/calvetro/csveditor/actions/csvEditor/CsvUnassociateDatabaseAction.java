/*
 * Action that removes the editor's link to an associated file by setting the association file, its
 * column indices and its separator to null.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvUnassociateDatabaseAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "Unlink database";

    public CsvUnassociateDatabaseAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        // All three are cleared together, so none is left set without the others.
        csvEditor.setAssociationFile(null);
        csvEditor.setAssociationColumnIndices(null);
        csvEditor.setAssociationSeparator(null);
    }

    @Override
    public void dispose() {

    }
}
