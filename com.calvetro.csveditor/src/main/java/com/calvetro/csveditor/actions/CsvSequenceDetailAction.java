/*
 * Opens the sequence view and hands it the active CSV editor. The view is located through its
 * identifier string, cast to SequenceView and given the editor through setData.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.views.SequenceView;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

public class CsvSequenceDetailAction extends Action implements ActionFactory.IWorkbenchAction
{
	public final static String TITLE = "View sequence details";

	public CsvSequenceDetailAction()
	{
		super();

		setText(TITLE);
	}

	@Override
	public void run()
	{
		CSVEditor editor = (CSVEditor) WorkspaceUtils.getActiveEditor();

		if (editor == null)
		{
			CSVEditor.ErrorNoActiveEditor();
			return;
		}

		// If the view fails to open, the PartInitException is reported to the user.
		try
		{
			// The identifier must match the one under which the view is registered, or the view
			// cannot be shown.
			IViewPart view = WorkspaceUtils.showView("com.calvetro.csveditor.views.SequenceView");

			// The cast relies on the view registered under this identifier being a SequenceView.
			SequenceView v = (SequenceView) view;

			v.setData(editor);
		} catch (PartInitException e)
		{
			// A null parent shell is passed, and the exception's own status supplies the details
			// shown.
			ErrorDialog.openError(null, TITLE, "The sequence view could not be opened.", e.getStatus());
		}
	}

	@Override
	public void dispose()
	{
	}

}
