/*
 * Opens the append-worksheet dialog for the active CSV editor, with a target file taken from the
 * file explorer view. When the explorer is open and its first selected entry is a regular file
 * with a csv extension, that file's absolute path is passed to the dialog. In every other case the
 * dialog receives null.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvAppendWorksheetDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

public class CsvAppendWorksheetAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Append worksheet...";
	/**
	 * Create the action.
	 */
	public CsvAppendWorksheetAction() {
		setText(TITLE);
	}
	
	/**
	 * Run the action
	 */
	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			
			return;
		}
		
		String appendToFilePath = null;
		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			FileExplorerBasic explorer = (FileExplorerBasic) viewPart;
			File[] selectedFiles = explorer.getSelectedFiles();
			
			// check files should be csv file
			if (selectedFiles != null && selectedFiles.length > 0 && selectedFiles[0].isFile()) {
				// Only the first selected entry is tested, and the comparison is case-sensitive.
				// For example, data.csv gives extension "csv" and qualifies, while DATA.CSV gives
				// "CSV" and leaves the path null.
				String extension = FilenameUtils.getExtension(selectedFiles[0].getName());
				if (extension.equals("csv")) {
					appendToFilePath = selectedFiles[0].getAbsolutePath();
				}
			}
		}
		
		CsvAppendWorksheetDialog dialog = new CsvAppendWorksheetDialog(csvEditor.getSite().getShell(), 
				csvEditor, 
				appendToFilePath);
		if (dialog.open() == CsvAppendWorksheetDialog.CANCEL) return;
		
		dialog.close();
	}

	public void dispose() {
		
	}
}
