/*
 * Menu action that opens the pipeline connection dialog over the active workbench window. Each run
 * builds a new LocalUsersServiceImplE3, so the dialog starts from whatever login secure storage
 * holds at that moment.
 */
package com.calvetro.csveditor;

import com.calvetro.servercommons.dialogs.preferences.PreferencesSSHDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class PreferencesSSHAction extends Action implements ActionFactory.IWorkbenchAction {
	
	// / <summary>
	// / Action ID
	// / </summary>
	private final static String ID = 
			"com.calvetro.gydbpro.actions.preferences.PreferencesSSHAction";
	
	// / <summary>
	// / Class constructor
	// / </summary>
	public PreferencesSSHAction() {
		super();
		this.setId(ID);
		this.setText("Pipeline connection settings");
	} 
	
	// / <summary>
	// / Disposes the action
	// / </summary>
	@Override
	public void dispose() {

	}	

	// / <summary>
	// / Executes the action
	// / </summary>
	@Override
	@SuppressWarnings("static-access")
	public void run() {
		// The constructor runs init, which reads the active login from secure storage and applies
		// it to a fresh manager.
		LocalUsersServiceImplE3 usersServicer = new LocalUsersServiceImplE3();

		PreferencesSSHDialog dialog = new PreferencesSSHDialog(PlatformUI
				.getWorkbench().getActiveWorkbenchWindow().getShell());

		dialog.setUsersService(usersServicer);
        // CANCEL is a static constant reached through the instance, which is why static-access
        // warnings are suppressed; cancelling returns without a further call.
        if (dialog.open() == dialog.CANCEL) {
            return;
        }

        dialog.close();				
	}

}
