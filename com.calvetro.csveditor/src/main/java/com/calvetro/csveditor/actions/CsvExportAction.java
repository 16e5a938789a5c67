/*
 * Exports the checked rows and columns of the active CSV editor. run first warns when hidden
 * columns exist and lets the user stop. openExportDialog then stores the checked row indices in
 * the editor and checks that rows and columns are checked. It shows the file explorer view to
 * choose a default directory and finally opens the export dialog. An interruption ends the action
 * silently.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvExportDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Group command: export worksheet and FASTA
 */
public class CsvExportAction extends Action implements ActionFactory.IWorkbenchAction {
	public final static String TITLE = "Export worksheet and FASTA...";
	
	public CsvExportAction() {
		setText(TITLE);
	}
	
	public void run() {
		boolean res;
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();

			return;
		}
		
		// notify about hidden columns being left out of the export
		if (csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false).length
				!= csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true).length) {
			res = MessageDialog.openQuestion(csvEditor.getSite().getShell(), 
					"Export", 
					"Hidden columns will be lost in exported file.\nContinue?");
			if (!res) return;
		}
		// An interruption ends the action silently, and invocation failures are reported to the
		// user.
		try {
			openExportDialog(csvEditor);
		} catch (InvocationTargetException e1) {
			if(csvEditor.getDebug())
			e1.printStackTrace();
			// An InvocationTargetException from openExportDialog is printed only in debug mode and
			// is shown to the user as a fixed message.
			MessageDialog.openError(csvEditor.getSite().getShell(), "Export", "Could not read the checked rows for export.");
		} catch (InterruptedException e) {
			return;
		}
	}
	
	/**
	 * Each validation failure shows an error and returns before the explorer is touched or a
	 * dialog is created.
	 */
	private void openExportDialog(CSVEditor csvEditor) throws InvocationTargetException, InterruptedException {
		int res;

		// The checked rows are stored in the editor first, so the emptiness check below reads the
		// same list that the editor now holds.
		csvEditor.setSelectedIndices(csvEditor.getCheckedRowIndices(true, true));

		// validate checked rows and columns
		if (csvEditor.getSelectedIndices().size() == 0) {
			MessageDialog.openError(csvEditor.getSite().getShell(), "Export", "Please, select rows to export");
			return;
		}
		
		int[] checkedColumnIndices = csvEditor.getEditorUtils2().getColumnIndicesAsArray(true, true, false);
		if (checkedColumnIndices.length == 0) {
			MessageDialog.openError(csvEditor.getSite().getShell(), "Export", "Select columns to export");
			return;
		}
	
		// show explorer view
		try {
			// The view is shown first so the lookup below can find it. A failure here is printed
			// only in debug mode, and if no view reference is then found, the export ends without
			// a message.
			WorkspaceUtils.showView(FileExplorerBasic.ID);
		} catch (PartInitException e) {
			if(csvEditor.getDebug())		
			e.printStackTrace();
		}
		// obtain current folder
		String defaultExportDirectory	= null;
		IViewReference viewRef = WorkspaceUtils.findViewReference(FileExplorerBasic.ID);
		if (viewRef == null) {
			return;
		}
		FileExplorerBasic explorer		= (FileExplorerBasic) viewRef.getPart(false);
		IStructuredSelection selection	= explorer.getSelection();
		// A selected directory is used as it is, and a selected file gives its parent folder: for
		// example, /data/run1/out.csv yields /data/run1. With nothing selected, the folder of the
		// edited CSV file is used.
		if (selection.size() > 0) {
			File selectedFile = (File) selection.getFirstElement();
			if (selectedFile.isDirectory()) {
				defaultExportDirectory	= selectedFile.getAbsolutePath();
			}
			else {
				defaultExportDirectory	= selectedFile.getParent();
			}
		}
		else {
			defaultExportDirectory	= csvEditor.getCsvFile().getParent();
		}
		
		CsvExportDialog dia = new CsvExportDialog(csvEditor, defaultExportDirectory);
		try {
			res	= dia.open();
			// On cancel the method returns without calling close. If open throws, the error is
			// shown with the exception's message, and execution then continues to close.
			if (res == CsvExportDialog.CANCEL) return;
		} catch (Exception ex) {
			if(csvEditor.getDebug())
			ex.printStackTrace();
			MessageDialog.openError(csvEditor.getSite().getShell(), "Export", "Error exporting: " + ex.getMessage());
		}
		// Also reached after open has thrown, since the catch above reports it.
		dia.close();
	}
	
	public void dispose() {
	}
}
