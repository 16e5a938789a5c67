/*
 * Lets the user pick a worksheet file in a native SWT file dialog and hands the chosen path to
 * CsvOpenDialog. The starting folder comes from the "workspace" preference, with an empty default
 * when it is unset.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvOpenDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.IPrefs;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvOpenAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Open worksheet...";
	
	private CSVEditor csvEditor;

	public CsvOpenAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		IPrefs prefs = PreferenceManager.getInstance();
		// SWT matches extensions and names by index, so both arrays must keep the same order and
		// length; for example, index 1 pairs *.gff with its label.
		String[] filterExtensions = new String[]{"*.csv", "*.gff", "*.gtf", "*.*"};
		String[] filterNames = new String[]{".csv (Comma separated value files", ".gff (General Feature Format v3)", ".gtf (General Transfer Format)", "*.* (All files)"};
		FileDialog dialog = new FileDialog(this.csvEditor.getSite().getShell(), SWT.OPEN | SWT.SINGLE);
		dialog.setText("Open worksheet file");
		dialog.setFilterPath(prefs.get("workspace", ""));
		dialog.setFilterExtensions(filterExtensions);
		dialog.setFilterNames(filterNames);
		String res = dialog.open();
		// A null result means the user closed the file dialog without choosing a file.
		if (res == null){
			return;
		}
		// The path goes in as a plain string, and nothing here checks that the file exists.
		CsvOpenDialog csvDialog = new CsvOpenDialog(this.csvEditor.getSite().getShell(), res);
		csvDialog.open();
		csvDialog.close();
	}

	@Override
	public void dispose() {
		
	}	
}
