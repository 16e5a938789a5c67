/*
 * Runs the search-and-replace dialog against the CSV editor that is currently active. It first
 * reports an error and returns when no editor is active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSearchAction extends Action implements ActionFactory.IWorkbenchAction
{
	public static final String TITLE = "Search and replace...";

	public CsvSearchAction()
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

		// The dialog is parented to the editor's site shell and receives the editor itself to work
		// on.
		CsvSearchDialog dlg = new CsvSearchDialog(editor.getSite().getShell(), editor);

		// A cancelled dialog returns here; any other return code falls through to close().
		if (dlg.open() == MessageDialog.CANCEL)
			return;

      dlg.close();
	}

	@Override
	public void dispose()
	{
	}
}
