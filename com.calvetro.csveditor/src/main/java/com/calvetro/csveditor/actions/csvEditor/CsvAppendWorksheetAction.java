package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvAppendWorksheetDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action to append a file to a worksheet of a {@link CSVEditor}
 **/
public class CsvAppendWorksheetAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Append worksheet...";
	private CSVEditor csvEditor;

	/**
	 * Action for appending a file to a worksheet of a {@link CSVEditor}. A csv file selected in the file explorer
	 * is preselected in the dialog.
	 * 
	 * @param csvEditor
	 *            the {@link CSVEditor}
	 */
	public CsvAppendWorksheetAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		String selectedFile = null;
		// Preselection comes from the base explorer view. If that view is not open, the dialog
		// starts with a null file.
		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			File[] selectedFiles = ((FileExplorerBasic) viewPart).getSelectedFiles();
			// Only the first selected entry is considered, and it must be a regular file, not a
			// directory.
			if (selectedFiles != null && selectedFiles.length > 0 && selectedFiles[0].isFile()) {
				String extension = FilenameUtils.getExtension(selectedFiles[0].getName());
				// Case-sensitive, so "DATA.CSV" is not preselected.
				if (extension.equals("csv")) {
					selectedFile = selectedFiles[0].getAbsolutePath();
				}
			}
		}
		CsvAppendWorksheetDialog dialog = new CsvAppendWorksheetDialog(csvEditor.getSite().getShell(), csvEditor,
				selectedFile);
		if (dialog.open() == Window.CANCEL)
			return;
		dialog.close();
	}

	@Override
	public void dispose() {
	}
}
