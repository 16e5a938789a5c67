/*
 * Opens the value-based selection dialog on the active CSV editor, after the shared check that an
 * editor is active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectValueDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSelectByValueAction extends Action implements ActionFactory.IWorkbenchAction
{
	public static final String TITLE = "Select by expect or statistics...";

	public CsvSelectByValueAction()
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

		// The dialog is built on the editor's site shell and given the editor it operates on.
		CsvSelectValueDialog dlg = new CsvSelectValueDialog(editor.getSite().getShell(),
				editor);

		// A CANCEL return code exits here, skipping the explicit close() below.
		if (dlg.open() == MessageDialog.CANCEL)
			return;

		dlg.close();
	}

	@Override
	public void dispose()
	{
	}
}
