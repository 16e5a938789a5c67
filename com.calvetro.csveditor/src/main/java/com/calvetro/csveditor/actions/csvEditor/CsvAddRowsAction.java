/*
 * Menu action that delegates entirely to the editor's add-rows dialog.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for adding new rows to a worksheet
 **/
public class CsvAddRowsAction extends Action implements ActionFactory.IWorkbenchAction {
	/**
	 * The editor this action works on, fixed at construction.
	 */
	private CSVEditor csvEditor;
	public final static String TITLE = "Add rows";

	public CsvAddRowsAction(final CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		csvEditor.openAddRowsDialog();
	}

	@Override
	public void dispose() {
	}
}
