/*
 * Menu action that opens the GO search dialog on the active CSVEditor worksheet so GO terms can be
 * appended to it. If no worksheet editor is active, it shows a warning titled "Functional
 * annotation" and returns without opening anything.
 */
package com.calvetro.gydbpro.actions.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyGOSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.actions.ActionFactory;

public class TaxonomyGOSearchAction extends Action implements ActionFactory.IWorkbenchAction {

    public TaxonomyGOSearchAction() {
        super();

        setText("Append GO terms");
    }

    @Override
    public void dispose() {

    }

    @Override
    public void run() {
        IEditorReference activeEditor = WorkspaceUtils.getActiveEditorReference("com.calvetro.csveditor.editors.CSVEditor");
        if (null == activeEditor) {
            MessageDialog.openWarning(WorkspaceUtils.getShell(), "Functional annotation", "A worksheet is required");
            return;
        }

        // The parent shell comes from WorkspaceUtils. getEditor(false) fetches the editor part
        // without restoring it before the cast to CSVEditor.
        TaxonomyGOSearchDialog dialog = new TaxonomyGOSearchDialog(WorkspaceUtils.getShell(), (CSVEditor) activeEditor.getEditor(false));
        dialog.open();
    }

}
