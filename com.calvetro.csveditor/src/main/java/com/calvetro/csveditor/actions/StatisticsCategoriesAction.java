/*
 * Opens the categorical statistics dialog for the active CSV editor, after checking that an editor
 * is active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.statistics.StatisticsCategoryDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class StatisticsCategoriesAction extends Action implements
		ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Categorical data statistics...";

	public StatisticsCategoriesAction()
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

		// The parent shell comes from WorkspaceUtils rather than the editor site, and the editor
		// is passed to the dialog.
		final StatisticsCategoryDialog p = new StatisticsCategoryDialog(
				WorkspaceUtils.getShell(),
				editor);

		// open() is followed by close() regardless of its return code.
		p.open();
		p.close();
	}

}
