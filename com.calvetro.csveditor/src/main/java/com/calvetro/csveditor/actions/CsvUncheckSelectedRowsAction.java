/*
 * Finds the active CSV editor, reports when there is none, and otherwise calls checkSelectedRows
 * with false as its first flag to uncheck the rows. The check-selected-rows action makes the same
 * call with true as that first flag.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Unchecks the rows currently selected in the active CSV editor.
 */
public class CsvUncheckSelectedRowsAction extends Action implements ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Uncheck selected rows";

	public CsvUncheckSelectedRowsAction()
	{
		setText(TITLE);
	}

	@Override
	public void run()
	{
		CSVEditor editor = (CSVEditor) WorkspaceUtils.getActiveEditor();

		if (editor == null)
		{
			CSVEditor.ErrorNoActiveEditor();
			return;
		}

		try
		{
			// A failure is reported to the user.
			editor.checkSelectedRows(false, false, false);
		} catch (Exception e)
		{
			// No parent shell is given, and the message ends with the exception's toString.
			MessageDialog.openError(null, TITLE, "Could not uncheck the selected rows: " + e);
		}
	}

	@Override
	public void dispose()
	{
	}

}
