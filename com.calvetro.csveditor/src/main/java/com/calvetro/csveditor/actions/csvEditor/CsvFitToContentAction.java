/*
 * Asks the editor to fit its columns to their content. Any exception is printed to the error
 * stream and never shown to the user.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvFitToContentAction extends Action implements ActionFactory.IWorkbenchAction{

	public static final String TITLE = "Fit to content";
	private CSVEditor csvEditor;
	
	public CsvFitToContentAction(CSVEditor csvEditor) {
		super();
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		try{
			csvEditor.fitToContent();
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	

	@Override
	public void dispose() {
		
	}
}
