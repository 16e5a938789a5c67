/*
 * Checks or unchecks every column in the editor, with the direction fixed at construction. One
 * class therefore serves both the select and the deselect menu entry.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSelectAllColumnsAction extends Action implements ActionFactory.IWorkbenchAction{
	
	public static final String TITLE = "Select all columns";
	private CSVEditor csvEditor;
	/**
	 * True selects all columns and false deselects them; the same flag also picks the action's
	 * label.
	 */
	private boolean check;
	
	public CsvSelectAllColumnsAction(CSVEditor csvEditor, boolean check) {
		super();
		this.csvEditor = csvEditor;
		this.check = check;
		if (check){
			setText(TITLE);
		} else {
			setText("Deselect all columns");
		}
	}

	@Override
	public void run() {
		try{
			this.csvEditor.checkAllColumns(check, false);
		} catch(Exception e){
			// Failures are reported as a warning carrying the exception message, and nothing is
			// rethrown.
			MessageDialog.openWarning(csvEditor.getSite().getShell(), 
					TITLE, 
					"Failed selecting columns: " + e.getMessage());
		}		
	}
	
	@Override
	public void dispose() {
		
	}
}
