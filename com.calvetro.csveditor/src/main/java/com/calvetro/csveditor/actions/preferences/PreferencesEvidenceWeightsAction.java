/*
 * Opens the evidence code weight dialog over the workbench shell. The menu text comes from its own
 * literal rather than from TITLE.
 */
package com.calvetro.csveditor.actions.preferences;

import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.metabolicPathEditor.main.EcWeightDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class PreferencesEvidenceWeightsAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Evidence code weights...";

	public PreferencesEvidenceWeightsAction() {
		setText("Evidence code weights");
	}

	@Override
	public void dispose() {}
	
	@Override
	public void run() {
		EcWeightDialog dialog = new EcWeightDialog(WorkspaceUtils.getShell());
		// The action keeps no state, so each run builds a fresh dialog.
		dialog.open();
		dialog.close();
	}
}
