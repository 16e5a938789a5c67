/*
 * Asks for a column name in a validated input dialog, then appends a column with that name after
 * the last column of the CSV editor.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for adding a column to the {@code csvEditor}
 **/
public class CsvAddColumnAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Add new column";
	private CSVEditor csvEditor;

	public CsvAddColumnAction(final CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		InputDialog dialog = new InputDialog(csvEditor.getSite().getShell(), TITLE,
				"Enter new column name: ", "ColumnName",
				new IInputValidator() {

					@Override
					public String isValid(String newText) {
						// Rejects any name the editor resolves to an index of 0 or more. A
						// negative index means the name is unknown, so it is accepted.
						int index = csvEditor.getColumnIndexForName(newText);
						if (index >= 0) {
							return "Invalid name: column name already exists";
						}
						return null;
					}
				});
		if (dialog.open() == InputDialog.CANCEL)
			return;
		try {
			// Passing getColumnCount as the position appends the column; with 5 columns, for
			// example, the new one goes to index 5.
			csvEditor.createColumns(new String[] {dialog.getValue()}, csvEditor.getColumnCount(), true, true);
		} catch (InvocationTargetException e) {
			// Only InvocationTargetException is reported, with its message; an
			// InterruptedException ends the action silently.
			MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, "Cannot create new column: " + e.getMessage());
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void dispose() {
	}
}
