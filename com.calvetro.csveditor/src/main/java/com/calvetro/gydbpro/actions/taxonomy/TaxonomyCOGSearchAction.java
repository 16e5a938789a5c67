/*
 * Menu action that opens the COG search dialog against the worksheet editor that is currently
 * active, so COG terms can be appended to it. When no CSVEditor is active, it warns and stops
 * before creating the dialog.
 */
package com.calvetro.gydbpro.actions.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyCOGSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * 
 * Action to perform COG searches.
 * 
 *
 */
public class TaxonomyCOGSearchAction extends Action implements ActionFactory.IWorkbenchAction {
    public TaxonomyCOGSearchAction() {
        super();
        setText("Append COG terms");
    }

    @Override
    public void dispose() {

    }

    @Override
    public void run() {
        // A null reference means no worksheet editor is active, so the user is warned, with the
        // action's own text as the title, and no dialog opens.
        IEditorReference ref = WorkspaceUtils.getActiveEditorReference("com.calvetro.csveditor.editors.CSVEditor");
        if (ref == null) {
            MessageDialog.openWarning(WorkspaceUtils.getShell(), getText(), "A worksheet must be selected");
            return;
        }

        // Passing false asks for the editor part without restoring it, and the cast relies on the
        // reference found under the CSVEditor ID being a CSVEditor.
        TaxonomyCOGSearchDialog dialog = new TaxonomyCOGSearchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), (CSVEditor) ref.getEditor(false));
        dialog.open();
    }

}
