/*
 * Saves the worksheet through the editor's doSave and passes no progress monitor. The action adds
 * no checks or error handling of its own.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSaveAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Save";
	private CSVEditor csvEditor;
	
	public CsvSaveAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		this.csvEditor.doSave(null);
	}
	
	@Override
	public void dispose() {
		
	}
	
}
