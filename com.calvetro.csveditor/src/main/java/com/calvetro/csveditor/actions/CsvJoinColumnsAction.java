package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvJoinColumnDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for joining selected columns
 * 
 * 
 */

public class CsvJoinColumnsAction extends Action implements ActionFactory.IWorkbenchAction {

    public final String TITLE = "Join selected columns";
    
    /**
     * Creates a new action
     */
    public CsvJoinColumnsAction() {
        setText(TITLE);
    }
    
    /**
     * Runs the action 
     */
    @Override
    public void run() {
        CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
        if (csvEditor == null) {
            CSVEditor.ErrorNoActiveEditor();
            return;
        }
        
        CsvJoinColumnDialog dialog = new CsvJoinColumnDialog(csvEditor.getSite().getShell(), csvEditor);
        // Cancel returns before the listeners are refreshed and before the editor is marked
        // modified.
        if (dialog.open() == IDialogConstants.CANCEL_ID) return;
        dialog.close();
        // Runs only after a confirmed dialog. The column listeners are refreshed first, then the
        // editor is flagged as modified so the change can be saved.
        csvEditor.refreshTableViewerColumnListeners();
        csvEditor.setModified(true);
     }

    @Override
    public void dispose() {}

}
