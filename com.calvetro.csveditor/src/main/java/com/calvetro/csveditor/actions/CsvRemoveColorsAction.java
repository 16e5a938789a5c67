package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvRemoveColorRowsRunnable;
import com.calvetro.utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Removes background colors from the checked rows, or from all rows when none is checked
 * 
 * 
 */
public class CsvRemoveColorsAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Remove background colors...";
	
	/**
	 * Creates a new action
	 */
	public CsvRemoveColorsAction() {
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

		// Select rows
		List<Integer> listSelectedRows = null;
		try {
			// If fetching fails or is interrupted, the action stops without changing any row.
			listSelectedRows = csvEditor.getCheckedRowIndices(true, false); 
		} catch (InvocationTargetException e) {
			MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, "Error fetching selected indices");
			return;
		} catch (InterruptedException e) {
			return;
		}

		CsvRemoveColorRowsRunnable removeBackgroundColorsRunnable;
    	

		// A null or empty list builds the runnable without indices, which per the class comment
		// clears colors on all rows.
		if(listSelectedRows == null || listSelectedRows.size() == 0) {
			removeBackgroundColorsRunnable = new CsvRemoveColorRowsRunnable(csvEditor);
		} else {
	    	removeBackgroundColorsRunnable = new CsvRemoveColorRowsRunnable(csvEditor, listSelectedRows);
			
		}
	
		try {
            // Runs on the UI thread (fork false) but can be cancelled (cancelable true). A cancel
            // ends in the InterruptedException branch, which shows nothing.
            new ProgressMonitorDialog(csvEditor.getSite().getShell()).run(false, true, removeBackgroundColorsRunnable);
        } catch (InvocationTargetException e) {
        	MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, "Error removig background colors");
        	e.printStackTrace();
        } catch (InterruptedException e) {
        }
	}

	@Override
	public void dispose() { }

}
