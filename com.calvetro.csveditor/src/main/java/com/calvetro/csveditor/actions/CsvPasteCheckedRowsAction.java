package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.actions.ActionFactory;

/**
 * CSV paste rows action
 * 
 * 
 */
public class CsvPasteCheckedRowsAction  extends Action implements ActionFactory.IWorkbenchAction {
	
	public static final String TITLE = "Paste rows";
	private final String ERROR_MSG = "Failed pasting rows";
	
	/**
	 * Creates a new action
	 */
	public CsvPasteCheckedRowsAction() {
		setText(TITLE);
	}

	/**
	 * Runs the action. 
	 */
	@Override
	public void run() {
		// Final so the anonymous runnable below can use it.
		final CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
        
        try {
	        // With fork false, pasteRows runs on the UI thread. With cancelable false, the user
	        // cannot stop it.
	        new ProgressMonitorDialog(csvEditor.getSite().getShell()).run(false, false, new IRunnableWithProgress() {
	            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	                csvEditor.pasteRows(monitor);
	            }
	        });
        } catch (InvocationTargetException e) {
        	// A paste failure shows an error, but execution continues to the index reset below.
        	MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, ERROR_MSG + ": " + e.getMessage());
        } catch (InterruptedException e) {
        }
        
        try {
        	// Runs even when the paste failed or was interrupted, because the first try block does
        	// not return.
        	csvEditor.resetModelIndices(true, false);
        } catch (InvocationTargetException e) {
        	MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, ERROR_MSG + ": " + e.getMessage());
        } catch (InterruptedException e) {
        }
	}
	
	@Override
	public void dispose() { }
}
