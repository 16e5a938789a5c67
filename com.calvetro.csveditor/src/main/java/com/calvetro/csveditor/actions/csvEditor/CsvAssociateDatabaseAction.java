/*
 * Opens the dialog that links a worksheet column to a sequence database. It supplies the editor,
 * the column names, and the worksheet file's folder.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.csvEditor.dialogs.CsvAssociateSequenceDatabaseDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for associating one {@code csvEditor} column ID with a sequence database
 **/
public class CsvAssociateDatabaseAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Link sequence database";
	private CSVEditor csvEditor;

	public CsvAssociateDatabaseAction(final CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		// Column names come from getColumnNamesAsArray with flags true, false, false. getParent
		// returns the worksheet file's folder, or null when its path has no parent.
		CsvAssociateSequenceDatabaseDialog dialog = new CsvAssociateSequenceDatabaseDialog(csvEditor.getSite().getShell(),
				csvEditor, csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false), csvEditor
						.getCsvFile().getParent());
		dialog.open();
	}
	
	@Override
	public void dispose() {
	}
}
