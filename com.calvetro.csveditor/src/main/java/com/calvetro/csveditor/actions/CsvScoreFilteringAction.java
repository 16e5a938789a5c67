/*
 * Opens the score-filtering dialog for the active CSV editor. When no editor is active, it shows
 * the shared no-editor error and stops; otherwise it builds the dialog on the editor's site shell
 * and shows it.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvScoreFilteringDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvScoreFilteringAction extends Action implements ActionFactory.IWorkbenchAction
{
	public static final String TITLE = "Filter best isoform...";

	public CsvScoreFilteringAction()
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

		CsvScoreFilteringDialog dlg = new CsvScoreFilteringDialog(editor.getSite()
				.getShell(), editor);
		// The return code of open() is ignored, so close() runs whether the dialog was confirmed
		// or cancelled.
		dlg.open();
		dlg.close();
	}

	@Override
	public void dispose()
	{
	}
}
