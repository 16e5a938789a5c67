/*
 * Shows the multihit results for the row selected in the active CSV editor. It checks in turn for
 * an active editor, an associated multihit file and a selected row, stopping at the first that is
 * missing. It then passes the row index and that row's third cell to the editor, and shows any
 * read failure as an error.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSelectMultiHitAction extends Action implements ActionFactory.IWorkbenchAction
{ 
	/**
	 * Serves both as the menu text and as the title of every warning and error dialog in this
	 * action.
	 */
	public final static String ID = "Show BLAST results...";

	public CsvSelectMultiHitAction()
	{
		setText(ID);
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
		
		if (! editor.isMultiHit())
		{
			MessageDialog.openWarning(editor.getSite().getShell(),
					ID, "This document does not have any associated multihit file");
			
			return;
		}

		int row = editor.getTable().getSelectionIndex();

		// No row selected
		if (row < 0)
			return;

		// Column index 2 is the third cell of the selected row; for example, row 4 passes the text
		// of cell (4, 2) as the subject.
		String subject = editor.getTable().getItem(row).getText(2);
		
		try
		{
			editor.showSelectMultiHit(row, subject, 0);
		} catch (Exception e)
		{
			MessageDialog.openError(editor.getSite().getShell(),
					ID, 
					"Cannot read multihit file: " + e.getMessage());
		}
	}
	
}
