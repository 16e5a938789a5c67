/*
 * Shows the KEGG viewer and loads map paths into it from codes chosen at construction. With
 * TYPE_EC the codes are first translated through the viewer's EC-to-KEGG lookup; with any other
 * type they are passed on unchanged. When nothing is left to show, the view is hidden again and a
 * warning appears. A view that fails to open produces an error dialog instead.
 */
package com.calvetro.csveditor.actions.keggViewer;

import com.calvetro.csveditor.views.KeggViewer;
import com.calvetro.e3utils.WorkspaceUtils;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

public class KeggViewerOpenAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Download KEGG maps";
	public static final int TYPE_EC = 0;
	public static final int TYPE_KEGG = 1;
	private String[] codes;
	private int type;

	public KeggViewerOpenAction(String[] codes, int type) {
		setText(TITLE);

		// Rewrites the caller's array in place, so the caller sees the change too. For example,
		// "a:b" becomes "a b".
		for (int i = 0; i < codes.length; i++) {
			codes[i] = codes[i].replace(":", " "); //$NON-NLS-1$
		}
		
		this.codes = codes;
		this.type = type;
	}

	@Override
	public void dispose() {}

	@Override
	public void run() {
		try {
			IViewPart viewPart = WorkspaceUtils.showView("com.calvetro.gydbpro.views.KeggViewer");

			if (viewPart != null) {
				KeggViewer keggViewer = (KeggViewer) viewPart;
				if (type==TYPE_EC) {
					ArrayList<String> listKeggs = keggViewer.getKeggsByEc(codes);

					// A null result and an empty result are both treated as no maps found.
					if (listKeggs != null && listKeggs.size() > 0) {
						keggViewer.addPaths(listKeggs.toArray(new String[listKeggs.size()]));
					} else {
						WorkspaceUtils.hideView("com.calvetro.gydbpro.views.KeggViewer");
						MessageDialog.openWarning(WorkspaceUtils.getShell(), "KEGG viewer",
								"KEGG maps not found for selected ECs");
					}
				} else {
					if (codes == null || codes.length == 0) {
						WorkspaceUtils.hideView("com.calvetro.gydbpro.views.KeggViewer");
						MessageDialog.openWarning(WorkspaceUtils.getShell(), "KEGG viewer",
								"KEGG maps not found for selected ECs");
					} else {
						keggViewer.addPaths(codes);
					}
				}
			}
		} catch (PartInitException e) {
			MessageDialog.openError(WorkspaceUtils.getShell(), "KEGG viewer", "Cannot open KEGG viewer");
		}
	}
}
