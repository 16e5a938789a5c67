/*
 * Action that undoes through the editor's timestamp-based undo. When debug is on, it first prints
 * the editor's list of recorded actions.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvUndoAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "Undo";

    public CsvUndoAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        // The debug dump lists every recorded action between two dashed lines before the undo
        // runs, so it shows the state about to be undone.
        if (csvEditor.getDebug()) {
            System.out.println("---------------------");
            for (CsvAction action : csvEditor.getListActions())
                System.out.println("action: " + action);
            System.out.println("---------------------");
        }
        try {
            // An InvocationTargetException is reported to the user and printed only in debug
            // mode; an interrupt ends the action quietly.
            csvEditor.undoByTimestamp();
        } catch (InvocationTargetException e1) {
            if (csvEditor.getDebug())
                e1.printStackTrace();
            // String.valueOf turns a null cause into the text "null" rather than throwing, so the
            // message is always built.
            MessageDialog.openError(null, TITLE, "Undo failed: " + String.valueOf(e1.getCause()));
        } catch (InterruptedException e) {
            return;
        }
    }

    @Override
    public void dispose() {
    }
}
