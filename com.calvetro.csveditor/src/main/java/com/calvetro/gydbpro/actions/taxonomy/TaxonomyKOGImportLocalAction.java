/*
 * Menu action with a fixed ID that opens the KOG import dialog on the active workbench window's
 * shell.
 */
package com.calvetro.gydbpro.actions.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyKOGImportDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class TaxonomyKOGImportLocalAction extends Action implements ActionFactory.IWorkbenchAction {

    private final static String ID = "com.calvetro.gydbpro.actions.TaxonomyKOGImportLocalAction";

    public TaxonomyKOGImportLocalAction() {
        super();
        setId(ID);
        setText("Import KOG data from local computer");
    }

    /**
     * The action holds no resources of its own, so dispose has nothing to release.
     */
    @Override
    public void dispose() {

    }

    @Override
    public void run() {
        TaxonomyKOGImportDialog dialog = new TaxonomyKOGImportDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());

        dialog.open();
    }

}
