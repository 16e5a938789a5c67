/*
 * Unlinks the active CSV editor from its associated sequence data by clearing its association
 * settings.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvUnassociateDatabaseAction extends Action implements
		ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Unlink database";

	public CsvUnassociateDatabaseAction()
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

		// All three association settings are cleared to null together: the sequence file
		// information, the column indices and the separator.
		editor.setAssociatedSequenceFileInfo(null);
		editor.setAssociationColumnIndices(null);
		editor.setAssociationSeparator(null);
	}

	@Override
	public void dispose()
	{
	}

}
