/*
 * Opens the select-by-color dialog for the active CSV editor. When no editor is active, it shows
 * the standard no-editor error and returns.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectColorDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSelectByColorAction extends Action implements ActionFactory.IWorkbenchAction
{
	public static final String TITLE = "Select by color...";

	public CsvSelectByColorAction()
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

		// The editor's site shell parents the dialog, and the editor is handed to it.
		CsvSelectColorDialog dlg = new CsvSelectColorDialog(editor.getSite().getShell(),
				editor);

		// Cancel ends the action at once; otherwise the dialog is closed explicitly.
		if (dlg.open() == MessageDialog.CANCEL)
			return;

		dlg.close();
	}

	@Override
	public void dispose()
	{
	}
}
