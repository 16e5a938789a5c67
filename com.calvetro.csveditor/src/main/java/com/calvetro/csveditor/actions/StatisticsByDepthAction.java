/*
 * Opens the GO depth statistics dialog for the active CSV editor, after checking that an editor is
 * active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.goAnnotation.StatisticsByDepthDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class StatisticsByDepthAction extends Action implements
		ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "GO depth statistics...";

	public StatisticsByDepthAction()
	{
		super();

		setText(TITLE);
	}

	@Override
	public void dispose()
	{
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

		// Unlike the other actions in this package, this dialog is parented to the shell from
		// WorkspaceUtils, not the editor's site shell.
		final StatisticsByDepthDialog p = new StatisticsByDepthDialog(
				WorkspaceUtils.getShell(),
				editor);

		// The result of open() is not checked; close() always follows it.
		p.open();
		p.close();
	}

}
