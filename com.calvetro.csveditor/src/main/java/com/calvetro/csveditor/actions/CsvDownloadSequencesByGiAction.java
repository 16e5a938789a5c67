/*
 * Opens the GI-based sequence download dialog for the active CSV editor, with a default
 * destination folder. run uses the first entry selected in the file explorer view when that entry
 * is a directory. Otherwise it falls back to the stored workspace preference.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.databases.SequenceDownloadDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.util.prefs.Preferences;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

public class CsvDownloadSequencesByGiAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Download sequences by GI...";
	public CsvDownloadSequencesByGiAction() {
		setText(TITLE);
	}
	@Override
	public void run() {
		CSVEditor 	csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		// preference store
		Preferences prefs	= PreferenceManager.getInstance();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			
			return;
		}
		String saveInFolder	= null;
		IViewPart viewPart	= WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			FileExplorerBasic explorer	= (FileExplorerBasic) viewPart;
			File[] selectedFiles		= explorer.getSelectedFiles();
			
			// use a selected folder as the default destination
			if (selectedFiles != null 
					&& selectedFiles.length > 0
					&& selectedFiles[0].isDirectory()	) {
				saveInFolder	= selectedFiles[0].getAbsolutePath();
			}
		}
		// A selected regular file does not count as a destination. If the user selected out.csv,
		// the folder therefore comes from the "workspace" preference, and if no such key is
		// stored, the dialog gets the empty default given here.
		if(saveInFolder==null){
			saveInFolder =prefs.get("workspace", "");
		}
		SequenceDownloadDialog dialog = new SequenceDownloadDialog(csvEditor.getSite().getShell(), 
																			csvEditor
																			,saveInFolder);
		dialog.open();
		dialog.close();
	}
	public void dispose() {
	}	
}
