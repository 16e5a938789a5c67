/*
 * Editor-bound action that opens the cluster (paralog group) import dialog. If a regular file is
 * selected in the file explorer view, it is passed to the dialog as the preselected input.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvParalogGroupsDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

public class CsvImportClustersAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String	TITLE	= "Clusters...";

	private CSVEditor csvEditor;

	public CsvImportClustersAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvImportClustersAction()

	@Override
	public void run() {
		// This stays null when the explorer view is missing or has no usable selection, and null
		// is then passed to the dialog.
		String selectedFile = null;
		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			FileExplorerBasic fileExplorer = (FileExplorerBasic)viewPart;
			File[] selectedFiles = fileExplorer.getSelectedFiles();
			// Only the first selected entry is used, and only if it is a regular file; a selected
			// directory leaves the input null.
			if ((selectedFiles != null) && (selectedFiles.length > 0) && (selectedFiles[0].isFile())) {
				selectedFile = selectedFiles[0].getAbsolutePath();
			}//if
		
		}//if
		CsvParalogGroupsDialog dialog = new CsvParalogGroupsDialog(csvEditor.getSite().getShell(), csvEditor,
				selectedFile);

		// On cancel the method returns at once and close is not called.
		if (dialog.open() == IDialogConstants.CANCEL_ID) {
			return;
		}//if
		dialog.close();
	}//run()

	public void dispose() {
	}//dispose()

}//CsvImportClustersAction()
