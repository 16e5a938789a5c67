/*
 * Workbench action labelled "About" that opens the application's About dialog over the workbench
 * shell when run. It holds no resources, so dispose() does nothing.
 */
package com.calvetro.e3utils.actions;

import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.e3utils.ui.AboutDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * About Action.
 */
public class AboutAction extends Action implements ActionFactory.IWorkbenchAction {

    public static final String TITLE = "About"; //$NON-NLS-1$

    public AboutAction() {
        setText(TITLE);
        setToolTipText("About The Application");		//$NON-NLS-1$
    }

    public void dispose() {
    }

    @Override
    public void run() {
        // An exception thrown while building or opening the dialog is shown to the user in an
        // error dialog instead of leaving run().
        try {
            final AboutDialog dialog = new AboutDialog(WorkspaceUtils.getShell());
            dialog.open();
        } catch (Exception e) {
            MessageDialog.openError(WorkspaceUtils.getShell(), "About Us", "Error opening About Dialog");
        }
    }
}
