/*
 * Checks or unchecks every column of the active CSV editor, with the direction fixed when the
 * action is built. Any exception from the editor is shown as a warning instead of escaping run().
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSelectAllColumnsAction extends Action implements ActionFactory.IWorkbenchAction
{
	/**
	 * True selects all columns and false deselects them; the constructor also uses it to choose
	 * the menu text.
	 */
	private boolean check;

	public final static String TITLE = "Select all columns";

	public CsvSelectAllColumnsAction(boolean check)
	{
		super();

		this.check = check;

		if (check)
			setText("Select all columns");

		else
			setText("Deselect all columns");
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
			// The same flag given to the constructor is passed on here, so one instance always
			// acts in one direction.
			editor.checkAllColumns(check, false);
		} catch (Exception e1)
		{
			MessageDialog.openWarning(editor.getSite().getShell(),
					"Select all columns",
					"Failed selecting columns: " + e1.getMessage());
		}
	}

	@Override
	public void dispose()
	{
	}

}
