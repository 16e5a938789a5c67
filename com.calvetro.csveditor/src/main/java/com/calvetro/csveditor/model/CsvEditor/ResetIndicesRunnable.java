/*
 * Renumbers the editor's rows in place. resetModelIndices writes 1, 2, 3 and so on into column 1
 * of each model row. It then queues a table refresh for that row on the display thread and
 * advances the progress monitor by one unit per row.
 */
package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ResetIndicesRunnable implements IRunnableWithProgress {

    private CSVEditor csvEditor;
    private ArrayList<String> row;

    public ResetIndicesRunnable(CSVEditor csvEditor)
    {
	this.csvEditor = csvEditor;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException,
	    InterruptedException
    {
    }

    @SuppressWarnings ("unchecked")
    public void resetModelIndices(IProgressMonitor monitor)
	    throws InterruptedException
    {
	try
	{
	    ArrayList<ArrayList<String>> model = (ArrayList<ArrayList<String>>) csvEditor
		    .getModel();
	    int counter = 1;
	    monitor.beginTask("Reset table indices", model.size());
	    monitor.subTask("Refreshing indices...");

	    for (int i = 0; i < model.size(); i++)
	    {
		row = model.get(i);
		// Column 1 holds the running index, so a three-row model ends up with the values "1", "2"
		// and "3" in order.
		row.set(1, String.valueOf(counter++));
		// The update runs later, so keep the row of this iteration
		final ArrayList<String> currentRow = row;
		csvEditor.getSite().getShell().getDisplay()
			.asyncExec(new Runnable()
			{

				@Override
			    public void run()
			    {
				csvEditor.getTableViewer().update(currentRow, null);
			    }
			});

		// Cancellation is checked only after the current row has been renumbered, so rows already
		// changed stay changed, and the finally block still calls done().
		monitor.worked(1);
		if (monitor.isCanceled())
		    throw new InterruptedException();
	    }

	}
	finally
	{
	    monitor.done();
	}
    }
}
