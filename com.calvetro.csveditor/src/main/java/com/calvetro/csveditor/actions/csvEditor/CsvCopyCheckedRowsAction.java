/*
 * Copies the rows checked in the CSV editor by fetching their indices and handing the list to
 * copyRows.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action to copy checked rows in the CSVEditor
 *
 */
public class CsvCopyCheckedRowsAction extends Action implements ActionFactory.IWorkbenchAction {

	private final String ERROR_MSG = "Failed copying rows";
	public final static String TITLE = "Copy checked rows";
	private CSVEditor csvEditor;

	/**
	 * Holds the indices from the latest run; each run overwrites it.
	 */
	private List<Integer> listSelectedRows;

	/**
	 * Action to copy checked rows in the {@link CSVEditor}
	 * 
	 * @param csvEditor
	 *            the {@link CSVEditor}
	 */
	public CsvCopyCheckedRowsAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText("Copy checked rows");
	}

	@Override
	public void run() {
		try {
			listSelectedRows = csvEditor.getCheckedRowIndices(true, false);
			// With no checked row, nothing is copied and no message is shown.
			if (listSelectedRows.size() == 0)
				return;
			csvEditor.copyRows(listSelectedRows);
		} catch (InvocationTargetException e) {
			// Failures show a fixed warning without the exception text, and an
			// InterruptedException is ignored.
			MessageDialog.openWarning(csvEditor.getSite().getShell(), "Copy checked rows", ERROR_MSG);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void dispose() {
	}
}
