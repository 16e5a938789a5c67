/*
 * Opens the numerical data plot dialog for a worksheet, choosing the editor the same way as the
 * other statistics actions. The active CSV editor wins, and the constructor's editor is used only
 * when none is active. Having neither gives a warning.
 */
package com.calvetro.csveditor.actions.statistics;

import com.calvetro.csveditor.dialogs.statistics.StatisticsDistributionDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.actions.ActionFactory;

public class StatisticsNumericalAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Numerical data plot...";
	private CSVEditor csvEditor;
	
	public StatisticsNumericalAction() {
		setText(TITLE);
	}
	
	public StatisticsNumericalAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void run() {
		IEditorReference activeEditorReference = WorkspaceUtils.getActiveEditorReference("com.calvetro.csveditor.editors.CSVEditor");
		if (activeEditorReference != null) {
			// A null from getEditor(false), which means the editor is not restored, overwrites the
			// field and triggers the warning.
			csvEditor = (CSVEditor) (activeEditorReference.getEditor(false));
		}

		if (csvEditor == null) {
			MessageDialog.openWarning(WorkspaceUtils.getShell(), getText(), "A worksheet must be selected");
			return;
		}

		StatisticsDistributionDialog dialog = new StatisticsDistributionDialog(WorkspaceUtils.getShell(), csvEditor);
		dialog.open();
		dialog.close();		
	}
}
