/*
 * Cuts the rows checked in the CSV editor by fetching their indices and passing them to cutRows.
 * The user is told when no row is checked.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for cutting checked rows of the {@code csvEditor}
 **/
public class CsvCutCheckedRowsAction extends Action implements ActionFactory.IWorkbenchAction {

	/**
	 * Private here, and used as the title of both message dialogs.
	 */
	private static final String TITLE = "Cut checked rows";
	private CSVEditor csvEditor;
	private List<Integer> listSelectedRows;

	public CsvCutCheckedRowsAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText("Cut checked rows");
	}

	@Override
	public void run() {
		try {
			listSelectedRows = csvEditor.getCheckedRowIndices(true, false);
			// An empty list shows an information dialog and stops before cutRows.
			if (listSelectedRows.size() == 0) {
				MessageDialog.openInformation(csvEditor.getSite().getShell(), TITLE, "No rows were selected");
				return;
			}
			csvEditor.cutRows(listSelectedRows);
		} catch (InvocationTargetException e1) {
			// Failures give a fixed warning, and an InterruptedException is swallowed.
			MessageDialog.openWarning(csvEditor.getSite().getShell(), TITLE, "Failed cutting rows");
		} catch (InterruptedException e1) {
		}
	}

	@Override
	public void dispose() {
	}
}
