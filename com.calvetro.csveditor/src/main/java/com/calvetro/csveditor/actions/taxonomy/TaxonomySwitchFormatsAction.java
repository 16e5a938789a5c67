/*
 * Workbench action that opens the taxonomy format switch dialog on the workbench shell for the CSV
 * editor passed at construction.
 */
package com.calvetro.csveditor.actions.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyGISwitchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class TaxonomySwitchFormatsAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Switch database formats..."; //$NON-NLS-1$

	/**
	 * Fixed at construction and handed to the dialog as is; unlike the metrics action, run never
	 * looks up the active editor or checks for null.
	 */
	private CSVEditor csvEditor ;

	public TaxonomySwitchFormatsAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor ;
		setText(TITLE);
	}

	@Override
	public void dispose() {
		// Nothing
	}

	@Override
	public void run() {
		TaxonomyGISwitchDialog dialog = new TaxonomyGISwitchDialog(WorkspaceUtils.getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}
}
