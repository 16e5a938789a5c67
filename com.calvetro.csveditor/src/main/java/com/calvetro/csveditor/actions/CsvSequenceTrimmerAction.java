/*
 * Opens the sequence trimming dialog for the active CSV editor's file, and supplies the editor's
 * column names to it.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.sequenceTrimmer.SequenceTrimmerDialog;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSequenceTrimmerAction extends Action implements
		ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Sequence trimming...";

	public CsvSequenceTrimmerAction()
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

      // The dialog is built from the editor's CSV file and its column names as an array, not from
      // the editor object itself.
      SequenceTrimmerDialog dlg = 
      		new SequenceTrimmerDialog(editor.getSite().getShell(),
      				editor.getCsvFile(), editor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
      // The result of open() is not checked; close() follows in every case.
      dlg.open();
      dlg.close();
	}

	@Override
	public void dispose()
	{
	}

}
