/*
 * Workbench action that opens the SSH preferences dialog on the workbench shell to edit database
 * connection settings; it holds no state, so dispose has nothing to release.
 */
package com.calvetro.csveditor.actions.preferences;

import com.calvetro.servercommons.dialogs.preferences.PreferencesSSHDialog;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class PreferencesDBConnectionAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Database connection settings"; //$NON-NLS-1$

	public PreferencesDBConnectionAction() {
		setText(TITLE);
	}

	@Override
	public void dispose() {
		// Nothing
	}

	@Override
	public void run() {
		// A new dialog is built on every run, so no dialog object is reused between runs.
		PreferencesSSHDialog sshDialog = new PreferencesSSHDialog(WorkspaceUtils.getShell());
		sshDialog.open() ;
		sshDialog.close() ;
	}
}
