/*
 * Editor-bound action that opens the sequence download dialog with a starting folder. That folder
 * is the directory selected in the file explorer view if there is one, otherwise the stored
 * "workspace" preference.
 */
package com.calvetro.csveditor.actions.csvEditor;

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

public class CsvDownloadSequencesByGiAction extends Action implements
		ActionFactory.IWorkbenchAction {

	public static final String		TITLE	= "Download sequences by GI...";
	
	private CSVEditor csvEditor;
	
	public CsvDownloadSequencesByGiAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvDownloadSequencesByGiAction()

	@Override
	public void run() {
		Preferences prefs = PreferenceManager.getInstance();
		String defaultFolder = null;
		// The file explorer view may be absent, so the folder is first looked up there and the
		// preference is used only as a fallback.
		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			FileExplorerBasic fileExplorer = (FileExplorerBasic)viewPart;
			File[] selectedFiles = fileExplorer.getSelectedFiles();
			// Only the first selected entry counts, and only if it is a directory; selecting a
			// file, or nothing, leaves the folder null.
			if ((selectedFiles != null) && (selectedFiles.length > 0) && (selectedFiles[0].isDirectory())) {
				defaultFolder = selectedFiles[0].getAbsolutePath();
			}//if
		}//if
		if (defaultFolder == null) {
			// With no "workspace" preference stored, the empty string is passed on as the folder.
			defaultFolder = prefs.get("workspace", "");
		}//if

		SequenceDownloadDialog dialog = new SequenceDownloadDialog(csvEditor.getSite().getShell(), csvEditor,
				defaultFolder);
		dialog.open();
		dialog.close();
	}//run()

	public void dispose() {
	}//dispose()

}//CsvDownloadSequencesByGiAction()
