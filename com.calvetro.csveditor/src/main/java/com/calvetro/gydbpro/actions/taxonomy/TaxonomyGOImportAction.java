/*
 * Menu action with a fixed ID that opens the GO data import dialog on the active workbench
 * window's shell.
 */
package com.calvetro.gydbpro.actions.taxonomy;

import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyGOImportDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class TaxonomyGOImportAction extends Action implements ActionFactory.IWorkbenchAction {

    private final static String ID = "com.calvetro.gydbpro.actions.TaxonomyGOImportAction";

    public TaxonomyGOImportAction() {
        super();
        setId(ID);
        setText("Import GO data");
    }

    @Override
    public void dispose() {

    }

    @Override
    public void run() {
        // Only a parent shell is passed, so this action, unlike the search actions, works with no
        // worksheet open.
        TaxonomyGOImportDialog dialog = new TaxonomyGOImportDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());

        dialog.open();
    }

}
