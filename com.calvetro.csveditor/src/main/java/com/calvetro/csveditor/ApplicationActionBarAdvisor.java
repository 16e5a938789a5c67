package com.calvetro.csveditor;

import com.calvetro.csveditor.actions.CsvNewAction;
import com.calvetro.csveditor.actions.CsvOpenAction;
import com.calvetro.csveditor.actions.preferences.PreferencesEvidenceWeightsAction;
import com.calvetro.csveditor.actions.preferences.PreferencesWorksheetAction;
import com.calvetro.e3utils.actions.AboutAction;
import com.calvetro.e3utils.actions.DirectoryHideAction;
import com.calvetro.e3utils.actions.DirectorySelectAction;
import com.calvetro.e3utils.actions.DirectoryShowAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    // Actions - important to allocate these only in makeActions, and then use
    // them
    // in the fill methods. This ensures that the actions aren't recreated
    // when fillActionBars is called with FILL_PROXY.
    protected ActionFactory.IWorkbenchAction exitAction;
    protected ActionFactory.IWorkbenchAction aboutAction;
    protected DirectoryShowAction directoryShowAction;
    protected DirectoryHideAction directoryHideAction;
    protected DirectorySelectAction directorySelectAction;
    protected MenuManager menuPreferences;

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    protected void makeActions(final IWorkbenchWindow window) {
        // Creates the actions and registers them.
        // Registering is needed to ensure that key bindings work.
        // Registering also provides automatic disposal of the actions when
        // the window is closed.

        exitAction = ActionFactory.QUIT.create(window);
        register(exitAction);

        aboutAction = new AboutAction();

        directoryShowAction = new DirectoryShowAction();
        directoryHideAction = new DirectoryHideAction();

        directorySelectAction = new DirectorySelectAction();

    }

    protected void insertMenus(final IMenuManager menuBar) {

        MenuManager menuFile = new MenuManager("File");
        menuBar.add(menuFile);

        menuFile.add(new CsvNewAction());
        menuFile.add(new CsvOpenAction());

         MenuManager menuPreferences = new MenuManager("Worksheet settings");
         menuBar.add(menuPreferences);
         menuPreferences.add(new PreferencesWorksheetAction());
         menuPreferences.add(new PreferencesEvidenceWeightsAction());

    }

    // / <summary>
    // / Fills the menu bar
    // / </summary>
    // / <param name="menuBar">Menu bar</param>
    protected void fillMenuBar(final IMenuManager menuBar) {

        // Directory
        MenuManager menuDesktop = new MenuManager("Directory");
        menuBar.add(menuDesktop);
        menuDesktop.add(directorySelectAction);
        menuDesktop.add(directoryShowAction);
        menuDesktop.add(directoryHideAction);

        insertMenus(menuBar);

        // Preferences
        menuPreferences = new MenuManager("Preferences");
        menuBar.add(menuPreferences);
        menuPreferences.add(new PreferencesSSHAction());

        // Help
        MenuManager menuHelp = new MenuManager("&Help");
        menuBar.add(menuHelp);
        menuHelp.add(new GenieChatAction());
        menuHelp.add(aboutAction);
    }
}
