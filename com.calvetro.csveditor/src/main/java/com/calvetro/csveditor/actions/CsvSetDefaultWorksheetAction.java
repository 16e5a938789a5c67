/*
 * Records the active CSV editor's file as the default worksheet, passing the file's absolute path
 * after the usual active-editor check.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSetDefaultWorksheetAction extends Action implements ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Set as default worksheet";

	public CsvSetDefaultWorksheetAction()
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
		
		// The absolute path is passed here, unlike the no-argument call made by
		// CsvUndoSetDefaultWorksheetAction.
		editor.saveAsDefaultWorksheet(editor.getCsvFile().getAbsolutePath());
	}

	@Override
	public void dispose()
	{
	}

}
