/*
 * Sets up the application's workbench window. Before the window opens, preWindowOpen sets its
 * title from Constants. Menu construction is handed to ApplicationActionBarAdvisor. Once the
 * window is open, postWindowOpen checks for updates through P2Util with this bundle's context and
 * preference store, then hides three views that this application does not use.
 */
package com.calvetro.csveditor;

import com.calvetro.e3utils.P2Util;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.utils.Constants;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Configures the workbench window: its title, its action bar and the checks
 * run once it is open.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	/**
	 * The workbench calls this while building the window; the returned advisor fills the File,
	 * Directory, Worksheet settings, Preferences and Help menus.
	 */
	public ActionBarAdvisor createActionBarAdvisor(
			IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {
		super.preWindowOpen();
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// The title joins the module name with the version, for example "<module> GPRO
		// v<version>".
		configurer.setTitle(Constants.MODULE_NAME + " GPRO v" + Constants.APP_VERSION);
	}

	public void postWindowOpen() {
		// The base implementation runs first, so the window is fully open before the update check
		// and the view changes.
		super.postWindowOpen();

		// Check for updates.
		P2Util.checkForUpdate(com.calvetro.csveditor.Activator.bundleContext,
				"com.calvetro.worksheet.csvEditor",
				Activator.getDefault().getPreferenceStore());
		
		// Hide views not used by this application
		WorkspaceUtils.hideView("com.calvetro.gydbpro.views.MetabolicPathsView");
		WorkspaceUtils.hideView("com.calvetro.gydbpro.views.StatsView");
		WorkspaceUtils.hideView("com.calvetro.csveditor.views.SequenceView");
				
		// Check for updates.
		P2Util.checkForUpdate(com.calvetro.csveditor.Activator.bundleContext,
				"com.calvetro.worksheet.csvEditor",
				Activator.getDefault().getPreferenceStore());
	}
}
