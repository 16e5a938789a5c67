/*
 * Workbench action labelled "Hide" that, when run, asks WorkspaceUtils to hide the file explorer
 * view with the ID FileExplorerBasic.ID. It keeps no state, so dispose() is empty.
 */
package com.calvetro.e3utils.actions;

import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Hide Directory Action.
 */
public class DirectoryHideAction extends Action implements ActionFactory.IWorkbenchAction {

    public static final String TITLE = "Hide"; //$NON-NLS-1$

    public DirectoryHideAction() {
        setText(TITLE);
        setToolTipText("Hide directory viewer");
    }

    public void dispose() {
    }

    @Override
    public void run() {
        WorkspaceUtils.hideView(FileExplorerBasic.ID);
    }
}
