/*
 * Opens the sort dialog on the active CSV editor, and returns after the standard error when no
 * editor is active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSortDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSortAction extends Action implements ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Sort...";

	public CsvSortAction()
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

		// The editor's site shell parents the dialog, and the editor itself is passed to it.
		CsvSortDialog dlg = new CsvSortDialog(editor.getSite()
				.getShell(), editor);

		// A CANCEL result ends the action; otherwise the dialog is closed.
		if (dlg.open() == MessageDialog.CANCEL)
			return;

		dlg.close();
	}

	@Override
	public void dispose()
	{
	}
}
