/*
 * Adds one column to the active CSV editor after asking the user for its name. run fetches the
 * active editor, and if there is none it reports that and stops. Otherwise it opens an input
 * dialog whose validator refuses any name for which getColumnIndexForName returns a non-negative
 * index. A confirmed name goes to createColumns together with the current column count, so for a
 * sheet with 5 columns the value passed is 5.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvAddColumnAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Add new column";
	/**
	 * Create the action.
	 */
	public CsvAddColumnAction() {
		setText(TITLE);
	}
	
	/**
	 * Run the action
	 */
	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			
			return;
		}
		
		InputDialog dialog = new InputDialog(csvEditor.getSite().getShell(), 
				TITLE, 
				"Enter new column name: ", 
				"ColumnName", 
				new IInputValidator() {
					
					// JFace runs the validator on each edit of the text. A returned message blocks
					// OK, and null accepts the text, so a name already used by a column can't be
					// confirmed.
					public String isValid(String newText) {
						int index = csvEditor.getColumnIndexForName(newText);
						if (index >= 0) return "Invalid name: column name already exists";
						return null;
					}
				});
		if (dialog.open() == InputDialog.CANCEL) return;
		
		try {
			csvEditor.createColumns(new String[]{dialog.getValue()}, csvEditor.getColumnCount(), true, true);
		} catch (InvocationTargetException ite) {
			// A failure inside createColumns is shown with the exception's message, while an
			// interruption ends the action without any message.
			MessageDialog.openError(csvEditor.getSite().getShell(), TITLE, "Cannot create new column: "+ite.getMessage());
		} catch (InterruptedException ie) {
			return;
		}
	}

	public void dispose() {
		
	}
}
