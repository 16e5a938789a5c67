/*
 * Asks the active CSV editor to undo by timestamp. When debug mode is on, it first prints the
 * editor's recorded action list to standard output.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvUndoAction extends Action implements ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Undo";

	public CsvUndoAction()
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

		// In debug mode, each recorded action is printed on its own line between two dashed
		// separator lines, before the undo runs.
		if (editor.getDebug())
		{
			System.out.println("---------------------");
			// Each action is printed through its toString, so the output shows whatever CsvAction
			// renders.
			for (CsvAction action: editor.getListActions())
				System.out.println("action: " + action);
			System.out.println("---------------------");
		}
		
		try
		{
			// Failures are reported to the user, and the stack trace is printed only in debug mode.
			editor.undoByTimestamp();
		} catch (InvocationTargetException e)
		{
			if (editor.getDebug()) e.printStackTrace();
			// The message shows the wrapped cause, or the text "null" through String.valueOf if
			// there is none; the dialog has no parent shell.
			MessageDialog.openError(null, TITLE, "Undo failed: " + String.valueOf(e.getCause()));
		} catch (InterruptedException e)
		{
		}
	}

	@Override
	public void dispose()
	{
	}

}
