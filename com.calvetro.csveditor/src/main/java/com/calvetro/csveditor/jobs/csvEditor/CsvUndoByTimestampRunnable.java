/*
 * Holds a CSVEditor and a CsvAction given by the caller inside an IRunnableWithProgress. Its run
 * method has an empty body, so running it leaves the editor, the action and the monitor untouched.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvUndoByTimestampRunnable implements IRunnableWithProgress {

	
	private CSVEditor csvEditor;
	private CsvAction lastAction;

	public CsvUndoByTimestampRunnable(CSVEditor csvEditor, CsvAction lastAction) {
		this.csvEditor = csvEditor;
		this.lastAction = lastAction;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	}

}
