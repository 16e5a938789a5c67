/*
 * Opens the GO distribution dialog for a worksheet. On each run, the active CSV editor takes
 * precedence over the editor given to the constructor, which is kept only when no CSV editor is
 * active. The no-argument constructor leaves the field null, so that form works only while a CSV
 * editor is active.
 */
package com.calvetro.csveditor.actions.goAnnotation;

import com.calvetro.csveditor.dialogs.goAnnotation.StatisticsByDepthDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.actions.ActionFactory;

public class StatisticsByDepthAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "GO distributions...";
	private CSVEditor csvEditor;

	public StatisticsByDepthAction() {
		setText(TITLE);
	}

	public StatisticsByDepthAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void dispose() {}

	@Override
	public void run(){
		IEditorReference activeEditorReference = WorkspaceUtils.getActiveEditorReference("com.calvetro.csveditor.editors.CSVEditor");
		if (activeEditorReference != null) {
			// getEditor(false) does not restore an unloaded editor and returns null for it. That
			// null overwrites any editor from the constructor and leads to the warning below.
			csvEditor = (CSVEditor) activeEditorReference.getEditor(false);
		}

		if (csvEditor == null) {
			MessageDialog.openWarning(WorkspaceUtils.getShell(), getText(),
					"A worksheet must be selected");
			return;
		}

		StatisticsByDepthDialog dialog = new StatisticsByDepthDialog(WorkspaceUtils.getShell(), csvEditor);
		dialog.open();
		dialog.close();
	}
}
