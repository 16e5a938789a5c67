/*
 * Menu action with a fixed ID that opens the COG import dialog on the active workbench window's
 * shell.
 */
package com.calvetro.gydbpro.actions.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyCOGImportDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class TaxonomyCOGImportLocalAction extends Action implements ActionFactory.IWorkbenchAction {

    private final static String ID = "com.calvetro.gydbpro.actions.TaxonomyCOGImportLocalAction";

    public TaxonomyCOGImportLocalAction() {
        super();
        setId(ID);
        setText("Import COG data from local computer");
    }

    /**
     * The action holds no resources of its own, so dispose has nothing to release.
     */
    @Override
    public void dispose() {

    }

    @Override
    public void run() {
        TaxonomyCOGImportDialog dialog = new TaxonomyCOGImportDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());

        dialog.open();
    }

}
