/*
 * Opens the graph display dialog on the active CSV editor, and reports the standard error when no
 * editor is active.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.goAnnotation.DisplayGraphDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.actions.ActionFactory;

public class DisplayGraphAction extends Action implements ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "Display graph...";

	public DisplayGraphAction()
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
		
			// The dialog is parented to the editor's site shell and given the editor.
			DisplayGraphDialog dlg = new DisplayGraphDialog(editor.getSite().getShell(), editor);
			
			// A cancelled dialog returns at once; other results reach the explicit close().
			if ( dlg.open() == Dialog.CANCEL ) return; 
			
			dlg.close();
	}

	@Override
	public void dispose()
	{
		
	}
	
}
