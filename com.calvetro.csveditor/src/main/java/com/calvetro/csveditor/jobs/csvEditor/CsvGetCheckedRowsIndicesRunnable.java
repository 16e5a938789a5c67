/*
 * Scans every model row and records the zero-based indices of rows whose first cell is "1",
 * reporting progress and honouring cancellation. Callers run it, then read the result through
 * getListIndices, which returns null before the first run.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvGetCheckedRowsIndicesRunnable implements IRunnableWithProgress {

	private List<Integer> listIndices;
	private List<List<String>> model;
	private int stepSize = 100;
	
	public CsvGetCheckedRowsIndicesRunnable(List<List<String>> model) {
		this.model = model;
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		getCheckedIndices(monitor);
	}
	
	private void getCheckedIndices(IProgressMonitor monitor) throws InterruptedException {
		try {
			int modelSize = model.size();
			// A new list on each run, so results from earlier runs are not mixed in.
			this.listIndices = new ArrayList<Integer>();
			monitor.beginTask("Get checked indices", modelSize);
			int countRows=0;
			
			for (List<String> row : model) {
				// The first cell holds the check state ("1" = checked)
				if (row.get(0).equals("1")) {
					this.listIndices.add(countRows);
				}
				countRows++;
				// Progress advances 100 units per 100 rows, so 250 rows report 200 of 250 before
				// done.
				if (countRows % stepSize == 0) {
					monitor.worked(stepSize);
				}
				
				if (monitor.isCanceled()) throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}

	public List<Integer> getListIndices() {
		return listIndices;
	}
}
