/*
 * Menu action that opens the numerical statistics distribution dialog for whichever CSV editor is
 * active, and shows an error instead when there is none.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.statistics.StatisticsDistributionDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class StatisticsNumericalAction extends Action implements
		ActionFactory.IWorkbenchAction {

	public static final String			TITLE	= "Numerical data statistics...";

	public StatisticsNumericalAction() {
		setText(TITLE);
	}//StatisticsNumericalAction()

	public void dispose() {
	}//dispose()

	@Override
	public void run() {
		// The editor is looked up each time the action runs, not held in a field, so the dialog
		// targets the editor that is active when the action fires.
		CSVEditor csvEditor = (CSVEditor)WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		// The dialog gets the workbench shell as its parent; close is called once open returns.
		StatisticsDistributionDialog dialog = new StatisticsDistributionDialog(WorkspaceUtils.getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}//run()
}//StatisticsNumericalAction()
