/*
 * Opens the worksheet preferences dialog over the active workbench window's shell and registers a
 * fixed action id.
 */
package com.calvetro.csveditor.actions.preferences;

import com.calvetro.csveditor.dialogs.preferences.PreferencesWorksheetDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class PreferencesWorksheetAction extends Action implements ActionFactory.IWorkbenchAction {
	private final static String ID = "com.calvetro.gydbpro.actions.PreferencesWorksheetAction";

	public PreferencesWorksheetAction() {
		setId(ID);
		setText("Worksheet preferences");
	}

	@Override
	public void dispose() {}

	@Override
	public void run() {
		// Any exception is only printed, so the user sees nothing. This includes a failure from
		// having no active window.
		try {
			PreferencesWorksheetDialog dialog = new PreferencesWorksheetDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			dialog.open();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
