package com.calvetro.fileExplorerBasic.dialogs;

import com.calvetro.e3utils.PreferenceManager;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the directory folder and stores it as the "workspace" setting.
 */
public class WorkspaceDialog {

	private final Shell shell;

	public WorkspaceDialog(Shell shell) {
		this.shell = shell;
	}

	/** Returns the chosen folder, or null when the dialog is cancelled. */
	public String open() {
		DirectoryDialog dialog = new DirectoryDialog(shell);
		dialog.setText("Select directory folder");
		dialog.setFilterPath(PreferenceManager.getInstance().get("workspace", ""));
		String folder = dialog.open();
		if (folder != null)
			PreferenceManager.getInstance().put("workspace", folder);
		return folder;
	}
}
