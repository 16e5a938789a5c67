/*
 * Hands "save as" to the editor's doSaveAs. The action itself adds no dirty check, row selection
 * or error handling.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSaveAsAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Save as...";
	private CSVEditor csvEditor;
	
	public CsvSaveAsAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		this.csvEditor.doSaveAs();		
	}
	
	@Override
	public void dispose() {
		
	}
}
