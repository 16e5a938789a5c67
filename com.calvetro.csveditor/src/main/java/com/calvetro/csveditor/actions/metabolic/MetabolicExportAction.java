/*
 * Exports pathway data from the metabolic view to a CSV file that the user names. run reads the
 * enzymes, map names and project path from the view, then asks for a save location that starts in
 * the project folder. The export then runs under a cancellable progress dialog. Cancelling either
 * dialog ends quietly, and an export failure gives a warning.
 */
package com.calvetro.csveditor.actions.metabolic;

import com.calvetro.metabolicPathEditor.data.EnzymePathway;
import com.calvetro.metabolicPathEditor.data.MetabolicExportDataRunnable;
import com.calvetro.metabolicPathEditor.data.SequenceEnzyme;
import com.calvetro.metabolicPathEditor.main.MetabolicPathMainComposite;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.actions.ActionFactory;

public class MetabolicExportAction extends Action implements ActionFactory.IWorkbenchAction {
	private MetabolicPathMainComposite metabolicView;

	public MetabolicExportAction(MetabolicPathMainComposite metabolicView) {
		this.metabolicView = metabolicView;
	}

	@Override
	public void run() {
		List<SequenceEnzyme> listEnzymes = metabolicView.getListEnzymes();
		Collection<EnzymePathway> listNames = metabolicView.getMapNameList();
		File outputDirectory = new File(metabolicView.getProjectPath());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		
		FileDialog fileDialog = new FileDialog(metabolicView.getShell(), SWT.SAVE);
		fileDialog.setFilterPath(outputDirectory.getAbsolutePath());
		// The suggested name is "pathways_" followed by a 14-digit year-to-second stamp and
		// ".csv".
		fileDialog.setFileName("pathways_" + sdf.format(new Date()) + ".csv");
		String res = fileDialog.open();
		
		if (res == null || res.length() == 0) {
			return;
		}

		// The check is case-sensitive: "out" becomes "out.csv", and "out.CSV" becomes
		// "out.CSV.csv".
		if (!res.endsWith(".csv")) {
			res += ".csv";
		}
		
		MetabolicExportDataRunnable exportRunnable = new MetabolicExportDataRunnable(listEnzymes, listNames,
				outputDirectory, res, metabolicView.getSpeciesColumnIndex()!=-1);
		try {
			// boolean fork, boolean cancelable, IRunnableWithProgress runnable
			new ProgressMonitorDialog(metabolicView.getShell()).run(true, true, exportRunnable);
		} catch (InvocationTargetException e) {
			MessageDialog.openWarning(metabolicView.getShell(), "Metabolic Paths",
					"Cannot export pathway data");
			e.printStackTrace();
		} catch (InterruptedException e) {
			return;
		}
	}
	@Override
	public void dispose() {}
}
