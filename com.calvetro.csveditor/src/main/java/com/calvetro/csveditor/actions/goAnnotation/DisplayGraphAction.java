/*
 * Opens the graph dialog for the worksheet editor given at construction, with that editor's own
 * shell as the dialog's parent. The action holds only the editor reference, so dispose has nothing
 * to release.
 */
package com.calvetro.csveditor.actions.goAnnotation;

import com.calvetro.csveditor.dialogs.goAnnotation.DisplayGraphDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.actions.ActionFactory;

public class DisplayGraphAction extends Action implements ActionFactory.IWorkbenchAction{
	public static final String TITLE = "Display graph...";
	private CSVEditor csvEditor;
	
	public DisplayGraphAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}
	@Override
	public void dispose() {}

	@Override
	public void run(){
		DisplayGraphDialog dialog = new DisplayGraphDialog(csvEditor.getSite().getShell(), csvEditor);
		// A cancel return ends the action at once; any other return code leads to the explicit
		// close below.
		if (dialog.open()==Window.CANCEL){
			return;
		}
		dialog.close();
	}
}
