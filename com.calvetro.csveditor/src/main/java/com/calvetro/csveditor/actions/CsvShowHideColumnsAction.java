/*
 * Opens the column visibility dialog for the active CSV editor. Without an active editor, it
 * reports the standard error and returns.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSwitchColumnVisibilityDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvShowHideColumnsAction extends Action implements ActionFactory.IWorkbenchAction
{
	public static final String TITLE = "Show/hide columns...";

	public CsvShowHideColumnsAction()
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

		// The editor's site shell parents the dialog, and the editor is passed so the dialog can
		// act on its columns.
		CsvSwitchColumnVisibilityDialog dlg = new CsvSwitchColumnVisibilityDialog(editor.getSite()
				.getShell(), editor);

		// Cancelling returns before close(); only a confirmed dialog is closed here.
		if (dlg.open() == MessageDialog.CANCEL)
			return;

		dlg.close();
	}

	@Override
	public void dispose()
	{
	}
}
