/*
 * Downloads the maps for every enzyme and map name the metabolic view currently holds. run
 * collects both lists from the view and hands them, together with the view, to a download
 * runnable. That runnable runs under a progress dialog. A failure ends in an error dialog, and a
 * cancellation ends without a message.
 */
package com.calvetro.csveditor.actions.metabolic;

import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.metabolicPathEditor.data.EnzymePathway;
import com.calvetro.metabolicPathEditor.data.MetabolicDownloadMapsRunnable;
import com.calvetro.metabolicPathEditor.data.SequenceEnzyme;
import com.calvetro.metabolicPathEditor.main.MetabolicPathMainComposite;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.actions.ActionFactory;

public class MetabolicDownloadAllAction extends Action implements ActionFactory.IWorkbenchAction {
	public static final String TITLE = "Download all maps";
	private MetabolicPathMainComposite metabolicView;

	public MetabolicDownloadAllAction(MetabolicPathMainComposite metabolicView) {
		this.metabolicView = metabolicView;
	}

	@Override
	public void run() {
		List<SequenceEnzyme> listEnzymes = metabolicView.getListEnzymes();
		Collection<EnzymePathway> listNames = metabolicView.getMapNameList();
		MetabolicDownloadMapsRunnable downloadRunnable = new MetabolicDownloadMapsRunnable(metabolicView, listEnzymes,
				listNames);
		// The first true runs the download off the UI thread, and the second lets the user cancel
		// it from the dialog.
		try {
			// boolean fork, boolean cancelable, IRunnableWithProgress runnable
			new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, downloadRunnable);
		} catch (InvocationTargetException e) {
			// Failures inside the runnable arrive wrapped; they are printed and reported to the
			// user in an error dialog.
			e.printStackTrace();
			// Falls back to the wrapper itself when it carries no target, so the message names an
			// exception either way.
			Throwable cause = e.getTargetException() != null ? e.getTargetException() : e;
			MessageDialog.openError(WorkspaceUtils.getShell(), TITLE,
					"The maps could not be downloaded: " + cause);
		} catch (InterruptedException e) {
			// A cancellation from the progress dialog arrives here and ends the action without a
			// message.
			return;
		}
	}

	@Override
	public void dispose() {}
}
