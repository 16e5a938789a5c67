/*
 * Action that brings up the sequence view and hands it the current editor through setData, so the
 * view works from that editor's data. A failure to open the view is reported in an error dialog
 * instead.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.views.SequenceView;
import com.calvetro.e3utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSequenceDetailAction extends Action implements ActionFactory.IWorkbenchAction {
    private CSVEditor csvEditor;

    public static final String TITLE = "View sequence details";

    public CsvSequenceDetailAction(CSVEditor csvEditor) {
        this.csvEditor = csvEditor;
        setText(TITLE);
    }

    @Override
    public void run() {
        IViewPart view = null;
        try {
            // The returned part is cast to SequenceView, so this id string has to name a view
            // whose part is that class.
            view = WorkspaceUtils.showView("com.calvetro.csveditor.views.SequenceView");
            SequenceView sequenceView = (SequenceView) view;
            sequenceView.setData(csvEditor);
        } catch (PartInitException e1) {
            // If the view cannot be created, the failure is reported and the editor is never
            // handed over.
            ErrorDialog.openError(null, TITLE, "The sequence view could not be opened.", e1.getStatus());
            return;
        }
    }

    @Override
    public void dispose() {

    }
}
