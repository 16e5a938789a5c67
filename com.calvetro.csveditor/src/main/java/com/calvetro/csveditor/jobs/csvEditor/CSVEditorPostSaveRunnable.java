/*
 * Runs after a save. It refreshes the saved file in the file explorer view if that view is open,
 * then resets the editor's change tracking: it clears the modified-record and action lists, calls
 * resetModelIndices(true, false) and clears the modified flag. run() only delegates to
 * doPostSaveOperations.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IViewPart;

public class CSVEditorPostSaveRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;

	public CSVEditorPostSaveRunnable(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		doPostSaveOperations(monitor);
	}

	private void doPostSaveOperations(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		monitor.beginTask("CSV post save operations", 3);

		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			FileExplorerBasic fileExplorer = ((FileExplorerBasic) viewPart);
			fileExplorer.getFileViewer().refresh(csvEditor.getCsvFile());
		}
		// From this point, edits made before the save are no longer tracked as modified records or
		// recorded actions.
		csvEditor.getListModifiedRecords().clear();
		csvEditor.getListActions().clear();
		csvEditor.resetModelIndices(true, false);
		csvEditor.setModified(false);
	}

}
