/*
 * Workbench action that lets the user choose the folder shown in the file explorer view. run()
 * first shows the view, then opens a WorkspaceDialog, then looks the view up again and passes it a
 * File built from the "workspace" preference. The order matters: the dialog appears only if the
 * view opened, and the preference is read only after the dialog's open() returns.
 */
package com.calvetro.e3utils.actions;

import com.calvetro.e3utils.PreferenceManager;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.fileExplorerBasic.dialogs.WorkspaceDialog;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class DirectorySelectAction extends Action implements ActionFactory.IWorkbenchAction {

    private final String TITLE = "Select directory folder"; //$NON-NLS-1$

    private static final String ID = "com.calvetro.gydbpro.actions.databases.WorkspaceSelectAction";

    public DirectorySelectAction() {
        setId(ID);
        setText(TITLE);
    }

    public void dispose() {
    }

    @Override
    public void run() {
        try {
            // If the view cannot be shown, the user sees a warning and run() returns before the
            // dialog is created.
            WorkspaceUtils.showView(FileExplorerBasic.ID);
        } catch (PartInitException e) {
            MessageDialog.openWarning(WorkspaceUtils.getShell(), TITLE, "Must open Directory before choosing directory folder");
            return;
        }

        WorkspaceDialog wd = new WorkspaceDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        wd.open();

        // If no view is found at this point, the action ends without setting a folder.
        IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
        if (viewPart == null)
            return;

        File workspace = new File(PreferenceManager.getInstance().get("workspace", ""));
        if (workspace != null)
            ((FileExplorerBasic) viewPart).setWorkspace(workspace);
    }
}
