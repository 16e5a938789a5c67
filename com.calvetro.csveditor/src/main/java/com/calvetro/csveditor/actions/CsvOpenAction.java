/*
 * Shows an open-file dialog for csv, gff and gtf files, starting in the workspace folder stored in
 * preferences. The chosen path is then handed to CsvOpenDialog.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvOpenDialog;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.utils.IPrefs;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for opening a worksheet file
 **/
public class CsvOpenAction extends Action implements ActionFactory.IWorkbenchAction {

	/** Action title */
	public final static String TITLE = "Open worksheet...";

	public CsvOpenAction() {
		setText(TITLE);
	}

	@Override
	public void run() {
		IPrefs prefs = PreferenceManager.getInstance();
		// Extensions and names are parallel arrays: each name labels the pattern at the same
		// index, and index 0 joins the three types with ';'.
		final String[] filterExtensions = new String[] { "*.csv;*.gff;*.gtf", "*.csv", "*.gff", "*.gtf", "*.*" };
		final String[] filterNames = new String[] { ".csv, .gff and .gtf files", ".csv (Comma Separated Value)",
				".gff (General Feature Format v3)", ".gtf (General Transfer Format)", "*.* (All files)" };
		FileDialog dialog = new FileDialog(WorkspaceUtils.getShell(), SWT.OPEN | SWT.SINGLE);
		dialog.setText("Open worksheet file");
		dialog.setFilterPath(prefs.get("workspace", ""));
		dialog.setFilterExtensions(filterExtensions);
		dialog.setFilterNames(filterNames);
		String res = dialog.open();
		// A null result means the user cancelled the file dialog, so nothing is opened.
		if (res == null)
			return;
		CsvOpenDialog csvDialog = new CsvOpenDialog(WorkspaceUtils.getShell(), res);
		csvDialog.open();
		// close is called whatever the open dialog returned.
		csvDialog.close();
	}

	@Override
	public void dispose() {
	}
}
