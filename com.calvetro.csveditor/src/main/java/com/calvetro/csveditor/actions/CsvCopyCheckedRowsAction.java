/*
 * Copies the checked rows of the active CSV editor. run asks the editor for the checked row
 * indices, stops without a message when the list is empty, and otherwise passes the list to
 * copyRows.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action: copy checked rows
 */
public class CsvCopyCheckedRowsAction extends Action implements ActionFactory.IWorkbenchAction {
	public final static String TITLE = "Copy checked rows";
	private final String ERROR_MSG	= "Failed copying rows";
	/**
	 * Holds the indices from the most recent run. Each run overwrites it, and it is read only
	 * within that run.
	 */
	private List<Integer> listSelectedRows;
	
	public CsvCopyCheckedRowsAction() {
		setText(TITLE);
	}
	
	public void run() {
		final CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		
			try {
				listSelectedRows = csvEditor.getCheckedRowIndices(true, false);
				if (listSelectedRows.size() == 0) return;
				csvEditor.copyRows(listSelectedRows);
			} catch (InvocationTargetException e) {
				// A failure is reported with the fixed ERROR_MSG text and carries none of the
				// exception's details. An interruption is ignored.
				MessageDialog.openWarning(csvEditor.getSite().getShell(), TITLE, ERROR_MSG);
			} catch (InterruptedException e) {
				// do nothing
			}
	}
	
	public void dispose() {
	}
}
