/*
 * Pastes rows into the worksheet through the editor's pasteRows inside a modal progress dialog,
 * then resets the editor's model indices. Errors from either step are shown with the same message
 * prefix, and interrupts are ignored.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.actions.ActionFactory;

public class CsvPasteCheckedRowsAction extends Action implements ActionFactory.IWorkbenchAction{
	
	private CSVEditor csvEditor;
	
	public static final String TITLE = "Paste rows";
	private final String ERROR_MSG = "Failed pasting rows";
	
	
	public CsvPasteCheckedRowsAction(CSVEditor csvEditor){
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		try {
			// With fork=false and cancelable=false the paste runs on the UI thread, and the user
			// cannot cancel it.
			new ProgressMonitorDialog(csvEditor.getSite().getShell()).run(false, false, new IRunnableWithProgress(){
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					csvEditor.pasteRows(monitor);
				}					
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, ERROR_MSG + ": " + e.getMessage());
		} catch (InterruptedException e) {
		}
		// Runs even after a failed paste, because the first try only reports its error and does
		// not return.
		try {
			this.csvEditor.resetModelIndices(true, false);
		} catch (InvocationTargetException e) {
			MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, ERROR_MSG + ": " + e.getMessage());
		} catch (InterruptedException e) {
			
		}
	}

	@Override
	public void dispose() {
		
	}
}
