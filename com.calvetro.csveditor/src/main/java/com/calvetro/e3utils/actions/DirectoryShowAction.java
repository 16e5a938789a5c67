/*
 * Workbench action labelled "Show" that brings up the file explorer view by its ID when run. An
 * exception while showing it is reported in an error dialog instead of being thrown from run().
 * The action keeps no state, so dispose() is empty.
 */
package com.calvetro.e3utils.actions;

import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Show Directory Action.
 */
public class DirectoryShowAction extends Action implements ActionFactory.IWorkbenchAction {

    public static final String TITLE = "Show"; //$NON-NLS-1$

    public DirectoryShowAction() {
        setText(TITLE);
        setToolTipText("Show directory viewer");
    }

    public void dispose() {
    }

    @Override
    public void run() {
        try {
            WorkspaceUtils.showView(FileExplorerBasic.ID);
        } catch (Exception e) {
            MessageDialog.openError(WorkspaceUtils.getShell(), "Show directory", "Error opening directory view");
        }
    }
}
