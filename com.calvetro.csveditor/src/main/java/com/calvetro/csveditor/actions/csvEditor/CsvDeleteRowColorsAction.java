/*
 * Removes background colours from worksheet rows, and refuses to run while the editor has unsaved
 * changes. Each run reads the checked row indices from the editor. It then builds a
 * CsvRemoveColorRowsRunnable for those rows, or for the whole sheet when none are checked. The
 * runnable runs in a modal progress dialog on the UI thread, with cancelling allowed.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvRemoveColorRowsRunnable;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvDeleteRowColorsAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Remove row colors..."; 
	
	private CSVEditor csvEditor;
	/**
	 * Refilled from the editor's checked rows on each run and read only inside run.
	 */
	private List<Integer> listSelectedRows;

	
	public CsvDeleteRowColorsAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}
	
	@Override
	public void run(){
		// The method returns before any runnable is built, so a dirty document is left exactly as
		// it was.
		if (this.csvEditor.isDirty()){
			MessageDialog.openInformation(csvEditor.getSite().getShell(), TITLE, "Please, save document before operation");
			return;
		}
		ProgressMonitorDialog progress;
		CsvRemoveColorRowsRunnable removeBackgroundColorsRunnable;
		try {
			listSelectedRows = csvEditor.getCheckedRowIndices(true, false);
			// With no checked rows the colors are removed from every row
			if (listSelectedRows.size() == 0){
				removeBackgroundColorsRunnable = new CsvRemoveColorRowsRunnable(csvEditor);
			} else {
				removeBackgroundColorsRunnable = new CsvRemoveColorRowsRunnable(csvEditor, listSelectedRows);
			}
			progress = new  ProgressMonitorDialog(csvEditor.getSite().getShell());
			// With fork=false the runnable runs on the UI thread; with cancelable=true the dialog
			// offers a cancel button to the user.
			progress.run(false, true, removeBackgroundColorsRunnable);
		} catch (Exception e1) {
			e1.printStackTrace();
			// An InterruptedException is only printed. Other failures show their cause when there
			// is one, otherwise the exception itself.
			if (!(e1 instanceof InterruptedException))
				MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, "Row colors could not be removed; some rows may still be colored.\n" + (e1.getCause() != null ? e1.getCause() : e1));
		}
	}
	
	@Override
	public void dispose() {
		
	}
}
