/*
 * Exports the checked rows and checked columns of the worksheet through CsvExportDialog. run first
 * asks for confirmation when some columns are hidden. openExportDialog stores the checked rows as
 * the editor's selected indices and stops on an empty row or column choice. It then opens the file
 * explorer view to derive a default target directory and shows the dialog. Errors from the dialog
 * appear in an error box and are not propagated.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvExportDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

public class CsvExportAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Export worksheet and FASTA...";
	
	private CSVEditor csvEditor;
	
	public CsvExportAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		// Differing column counts mean some columns are hidden
		if (this.csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false).length != this.csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true).length){
			// Answering no ends the action before the editor's selected indices are touched.
			boolean res = MessageDialog.openQuestion(this.csvEditor.getSite().getShell(), "Export", "Hidden columns will be lost in exported file.\nContinue?");
			if (!res){
				return;
			}
		}
		try {
			// An InvocationTargetException is shown with its message; an InterruptedException ends
			// the action silently.
			openExportDialog();
		} catch (InvocationTargetException e1) {
			MessageDialog.openError(this.csvEditor.getSite().getShell(), TITLE,
					"Error exporting: " + e1.getMessage());
		} catch (InterruptedException e) {
			
		}		
	}
	
	private void openExportDialog() throws InvocationTargetException, InterruptedException{
		// The indices are stored before either emptiness check, so an empty row choice still
		// replaces the editor's earlier selection.
		this.csvEditor.setSelectedIndices(this.csvEditor.getCheckedRowIndices(true, true));
		if (this.csvEditor.getSelectedIndices().size() == 0){
			MessageDialog.openError(this.csvEditor.getSite().getShell(), "Export", "Please, select rows to export");
			return;
		}
		// Only checked columns count; with none, the method stops before the file explorer is
		// opened.
		int[] checkedColumnIndices = this.csvEditor.getEditorUtils2().getColumnIndicesAsArray(true, true, false);
		if (checkedColumnIndices.length == 0){
			MessageDialog.openError(this.csvEditor.getSite().getShell(), "Export", "Select columns to export");
			return;
		}
		
		try {
			// Opening the view is best effort; a PartInitException is printed only in debug mode,
			// and the lookup below decides whether to continue.
			WorkspaceUtils.showView(FileExplorerBasic.ID);
		} catch (PartInitException e) {
			if (this.csvEditor.getDebug()){
				e.printStackTrace();
			}
		}
		
		String defaultExportDirectory = null; 
		IViewReference viewRef = WorkspaceUtils.findViewReference(FileExplorerBasic.ID);
		// Without the explorer view the export is dropped with no message.
		if (viewRef == null){ 
			return;
		}
		FileExplorerBasic explorer = (FileExplorerBasic) viewRef.getPart(false);
		IStructuredSelection selection = explorer.getSelection();
		// A selected folder /data/out gives /data/out, a selected file /data/out/a.csv also gives
		// /data/out, and an empty selection falls back to the worksheet file's folder.
		if (selection.size() > 0){
			// The cast requires the explorer selection to hold File objects.
			File selectedFile = (File) selection.getFirstElement();
			if (selectedFile.isDirectory()){
				defaultExportDirectory = selectedFile.getAbsolutePath();
			} else {
				defaultExportDirectory = selectedFile.getParent();
			}
		} else {
			defaultExportDirectory = this.csvEditor.getCsvFile().getParent();
		}
		
		CsvExportDialog dia = new CsvExportDialog(this.csvEditor, defaultExportDirectory);
		try{
			int res = dia.open();
			// Cancel returns before close(); any other return code falls through to the close
			// below.
			if (res == IDialogConstants.CANCEL_ID){
				return;
			}
		} catch(Exception ex){
			if (this.csvEditor.getDebug()){
				ex.printStackTrace();
			}
			MessageDialog.openError(this.csvEditor.getSite().getShell(), TITLE,
					"Error exporting: " + ex.getMessage());
		}		
		// Also reached after open() threw, since that exception is caught above and reported
		// to the user.
		dia.close();
	}
	
	@Override
	public void dispose() {
		
	}

}
