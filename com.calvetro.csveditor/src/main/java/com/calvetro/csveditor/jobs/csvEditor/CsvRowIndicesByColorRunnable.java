/*
 * Collects the positions of table rows whose background equals any of the given colours, in
 * ascending order and without duplicates. The item array is fetched once on the UI thread, then
 * each item's background is read in its own syncExec. Callers read the result through getIndices()
 * after run returns. The loop has no cancellation check.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class CsvRowIndicesByColorRunnable implements IRunnableWithProgress{

	private final String TASK_NAME = "Get row indices by color";
	private CSVEditor csvEditor;
	private List<Integer> listIndices;
	private Color[] colorList;
	private Shell shell;
	/**
	 * Snapshot of the table items; items added to the table later are not scanned.
	 */
	private TableItem[] tableItems;

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	private int stepSize = 1;

	public CsvRowIndicesByColorRunnable(CSVEditor csvEditor, Color[] colorList){
		this.csvEditor = csvEditor;
		this.colorList = colorList;
		this.shell = csvEditor.getSite().getShell();
		this.listIndices = new ArrayList<Integer>();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();
		this.getIndices(monitor);
		long timeEnd = System.currentTimeMillis();
		if(this.csvEditor.getDebug())System.out.println("Selected " + this.decimalFormat.format(this.listIndices.size()) + " rows in " + this.decimalFormat.format(timeEnd - timeStart) + "ms");
	}

	private void getIndices(IProgressMonitor monitor){
		try{

			// Widgets may only be read on the UI thread; syncExec blocks until tableItems is
			// assigned, so its length is valid on the next line.
			this.shell.getDisplay().syncExec(new Runnable() {
				public void run() {
					tableItems = csvEditor.getTable().getItems();
				}
			});

			// Example: 500 items gives stepSize 5, so progress advances by 5 on every fifth item.
			if(tableItems.length > 100)this.stepSize = tableItems.length / 100;

			monitor.beginTask(this.TASK_NAME, tableItems.length);
			for(int i = 0; i < this.tableItems.length; i++)
			{
				final int rowIndex = i;

				this.shell.getDisplay().syncExec(new Runnable() {
					public void run() {
						Color backColor = tableItems[rowIndex].getBackground();
						// iterate through user selected colors
						for(Color color : colorList){
							// item contains background color
							if(backColor.equals(color)){
								// insert the index of the current row into the list of indices
								// if it doesn't exist already
								int insertionIndex = Collections.binarySearch(listIndices, Integer.valueOf(rowIndex));
								// binarySearch returns -(insertion point)-1 when absent; for
								// example, -3 means insert at 2. This keeps the list sorted and
								// adds a row only once even if it matches two colours.
								if (insertionIndex < 0) listIndices.add((-insertionIndex - 1), Integer.valueOf(rowIndex));
							}
						}
					}
				});

				if(i%this.stepSize == 0){
					monitor.worked(this.stepSize);
					monitor.subTask("Reading row " + this.decimalFormat.format(i) + " of " + this.decimalFormat.format(this.tableItems.length));
				}
			}

		}finally{
			monitor.done();
		}
	}

	/**
	 * Empty until run has finished.
	 */
	public List<Integer> getIndices(){
		return this.listIndices;
	}
}
