/*
 * Menu action that opens the KOG search dialog on the active CSVEditor worksheet. Three checks run
 * in order: an active worksheet editor, a directory named "workspace", and the editor lookup
 * again. Each failing check reports and returns before any dialog is built.
 */
package com.calvetro.gydbpro.actions.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyKOGSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * 
 * Action to perform KOG searches.
 * 
 *
 */
public class TaxonomyKOGSearchAction extends Action implements ActionFactory.IWorkbenchAction {

    public TaxonomyKOGSearchAction() {
        super();
        setText("Append KOG terms");
    }

    @Override
    public void dispose() {

    }

    @Override
    public void run() {
        IEditorReference ref = WorkspaceUtils.getActiveEditorReference("com.calvetro.csveditor.editors.CSVEditor");
        if (ref == null) {
            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Functional categories", "This function requires an open worksheet");
            return;
        }

        // The relative path resolves against the JVM's current working directory. When that
        // directory is absent, the message goes only to standard error and no dialog is shown.
        File eclipseWorkspace = new File("workspace");
        if (!eclipseWorkspace.exists()) {
            System.err.println("Can not find eclipse workspace directory");
            return;
        }

        // This lookup repeats the first one. Its result is the one passed to the dialog, and a
        // null here gives a warning rather than the earlier error.
        IEditorReference editorReference = WorkspaceUtils.getActiveEditorReference("com.calvetro.csveditor.editors.CSVEditor");

        if (editorReference == null) {
            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "CSVEditor", "An CSV must be selected");
            return;
        }

        // false returns the part without restoring it, and the cast below assumes a part
        // registered under the CSVEditor ID is a CSVEditor.
        IEditorPart editorPart = editorReference.getEditor(false);

        TaxonomyKOGSearchDialog dialog = new TaxonomyKOGSearchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), (CSVEditor) editorPart);
        dialog.open();
    }

}
