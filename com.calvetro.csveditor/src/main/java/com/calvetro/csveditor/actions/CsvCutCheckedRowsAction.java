/*
 * Cuts the checked rows of the active CSV editor by collecting the checked row indices and passing
 * them to cutRows.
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
 * Action: cut checked rows
 */
public class CsvCutCheckedRowsAction extends Action implements ActionFactory.IWorkbenchAction {
	private static final String TITLE = "Cut checked rows";
	/**
	 * Holds the indices collected in the current run. Each run replaces it.
	 */
	private List<Integer> listSelectedRows;
	
	
	public CsvCutCheckedRowsAction() {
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
				// An empty selection is reported to the user, where the copy action simply
				// returns.
				if (listSelectedRows.size() == 0) {
					MessageDialog.openInformation(csvEditor.getSite().getShell(), 
							TITLE, 
							"No rows were selected");
					return;
				}
				
				csvEditor.cutRows(listSelectedRows);
			} catch (InvocationTargetException e) {
				// A failure while either collecting or cutting rows shows the same fixed warning.
				// An interruption returns with no message.
				MessageDialog.openWarning(csvEditor.getSite().getShell(), 
						TITLE, 
						"Failed cutting rows");
			} catch (InterruptedException e) {
				return;
			}
	}
	
	public void dispose() {
	}
}
