package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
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
			// Any exception is swallowed, so a failure gives no feedback.
			editor.checkSelectedRows(false, false, false);
		} catch (Exception e)
		{
		}
	}

	@Override
	public void dispose()
	{
	}

}
