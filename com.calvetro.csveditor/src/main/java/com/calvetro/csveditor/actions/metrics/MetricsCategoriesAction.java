/*
 * Menu action that opens the metrics category dialog for a CSV editor. When run, it prefers the
 * active editor with the CSVEditor id over the one given at construction, and shows a warning when
 * it has neither.
 */
package com.calvetro.csveditor.actions.metrics;

import com.calvetro.csveditor.dialogs.metrics.MetricsCategoryDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.actions.ActionFactory;

public class MetricsCategoriesAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Metrics..."; //$NON-NLS-1$

	/**
	 * Set by the constructor, then overwritten in run whenever an active CSV editor is found; with
	 * the no-argument constructor it stays null until then.
	 */
	private CSVEditor csvEditor ;

	public MetricsCategoriesAction() {
		setText(TITLE);
	}

	public MetricsCategoriesAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor ;
		setText(TITLE);
	}

	@Override
	public void dispose() {
		// Nothing
	}

	@Override
	public void run() {
		IEditorReference r = WorkspaceUtils.getActiveEditorReference("com.calvetro.csveditor.editors.CSVEditor");
		// If no matching editor is active, the editor held from construction or from an earlier
		// run is used instead.
		if(r != null){
			csvEditor = (CSVEditor)r.getEditor(false);
		}
		if(csvEditor == null){
			MessageDialog.openWarning(WorkspaceUtils.getShell(), getText(), "A worksheet must be selected");
		} else {
			MetricsCategoryDialog dialog = new MetricsCategoryDialog(WorkspaceUtils.getShell(), csvEditor);
			dialog.open() ;
			dialog.close() ;
		}
	}
}
