/*
 * Runs the split-column dialog on the active CSV editor. When the dialog is not cancelled, it then
 * refreshes the table's column listeners and marks the editor as modified.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSplitColumnDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * CSV: action displaying CsvSplitColumnDialog for selected columns
 * 
 * @see 	CsvSplitColumnDialog
 */

public class CsvSplitColumnAction extends Action implements ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Split selected columns";

	public CsvSplitColumnAction()
	{
		super();
		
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
		
			CsvSplitColumnDialog dlg = new CsvSplitColumnDialog(editor.getSite().getShell(), editor);
			
			// Cancelling returns before the refresh and the modified flag, so a cancelled split
			// leaves the editor unmarked.
			if ( dlg.open() == Dialog.CANCEL ) return; 
			
			dlg.close();
			
			// This comes after close(), so the refresh sees the table as the dialog left it.
			editor.refreshTableViewerColumnListeners();
			
			// Marking the editor modified comes last, after the table listeners are rebuilt.
			editor.setModified(true);
	}

	@Override
	public void dispose()
	{
		
	}
	
}
