package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.csvEditor.dialogs.CsvCurationDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action that sets user settings for curated annotations
 **/
public class CsvCurationAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Curate Annotations";
	private CSVEditor csvEditor;
	
	/**
	 * Action for setting user settings for curated annotations
	 * 
	 * @param csvEditor
	 */
	public CsvCurationAction(final CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		// Settings are applied inside the dialog, and its return code is ignored.
		CsvCurationDialog dialog = new CsvCurationDialog(csvEditor.getSite().getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}
	
	@Override
	public void dispose() {
	}
}
