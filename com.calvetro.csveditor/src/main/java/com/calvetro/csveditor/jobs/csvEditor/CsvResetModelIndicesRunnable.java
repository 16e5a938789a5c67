/*
 * Renumbers the model so that column 1 of each row holds its one-based position, then refreshes
 * the table viewer on the UI thread so the new numbers show. The loop has no cancellation check.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class CsvResetModelIndicesRunnable implements IRunnableWithProgress{

	private final String TASK_NAME = "Reset table indices";
	private CSVEditor csvEditor;
	private Shell shell;
	private List<List<String>> model;
	/**
	 * Not scaled to the row count: worked(100) fires on i = 0, 100, 200, and so on, so 250 rows
	 * make three calls.
	 */
	private int stepSize = 100;

	public CsvResetModelIndicesRunnable(CSVEditor csvEditor){
		this.csvEditor = csvEditor;
		this.shell = csvEditor.getSite().getShell();
		this.model = (List) csvEditor.getModel();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		this.resetModelIndices(monitor);
	}

	private void resetModelIndices(IProgressMonitor monitor){

		try{
			monitor.beginTask(this.TASK_NAME, this.model.size());
			monitor.subTask("Refreshing indices...");
			for(int i = 0; i < this.model.size(); i++)
			{
				List<String> row = this.model.get(i);
				// Overwrites column 1 with the position plus one; the replace-all job parses this
				// column and subtracts one to get an index back.
				row.set(1, String.valueOf(i + 1));
				if(i%this.stepSize == 0)monitor.worked(this.stepSize);

			}

			// syncExec waits for the refresh to finish before monitor.done runs.
			this.shell.getDisplay().syncExec(new Runnable() {
				public void run() {
					csvEditor.getTableViewer().refresh();
				}
			});
		}finally{
			monitor.done();
		}
	}
}
