package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvParalogGroupsDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * CSV import clusters action, preselecting the file chosen in the file explorer
 * 
 * 
 */
public class CsvImportClustersAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Clusters...";

	/**
	 * Creates a new action
	 */
	public CsvImportClustersAction() {
		setText(TITLE);
	}


	/**
	 * Runs the action.
	 */
	@Override
	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
        // Stays null when the file explorer view is not open, when nothing is selected, or when
        // the first selected entry is not a regular file.
        String selectedFile = null;
        IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
        if ( viewPart != null ) {
            File[] selectedFiles = ((FileExplorerBasic) viewPart).getSelectedFiles();
            if ( (selectedFiles != null) && selectedFiles.length > 0 ) {
                // Only the first selected entry is considered, and a directory there is skipped.
                if ( selectedFiles[0].isFile() ) {
                    selectedFile = selectedFiles[0].getAbsolutePath();
                }
            }
        }

		// A null selectedFile reaches the dialog unchanged when no file was picked in the
		// explorer.
		CsvParalogGroupsDialog dialog = new CsvParalogGroupsDialog(csvEditor.getSite().getShell(), csvEditor, selectedFile);
		// Cancel returns before close().
		if (dialog.open() == IDialogConstants.CANCEL_ID) return;
		dialog.close();
	}


	@Override
	public void dispose() { }

}
