/*
 * Calls the active CSV editor's no-argument saveAsDefaultWorksheet, after the usual active-editor
 * check.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvUndoSetDefaultWorksheetAction extends Action implements ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Unset as default worksheet";

	public CsvUndoSetDefaultWorksheetAction()
	{
		super();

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
		
		// Unlike CsvSetDefaultWorksheetAction, no file path is passed here.
		editor.saveAsDefaultWorksheet();
	}

	@Override
	public void dispose()
	{
	}

}
