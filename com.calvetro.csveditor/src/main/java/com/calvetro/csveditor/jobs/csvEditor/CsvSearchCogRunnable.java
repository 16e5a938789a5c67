/*
 * Adds two columns, "COG" and "COG Function", to the editor, then runs a COGSearchRemoteHTTP
 * search over the chosen column and types with the caller's monitor. Editor widgets are touched
 * only inside Display.syncExec on the editor shell's display. The search itself runs on the
 * calling thread. With debug on, run prints the row count and elapsed milliseconds.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.taxonomy.COG.COGSearchRemoteHTTP;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class CsvSearchCogRunnable implements IRunnableWithProgress{
	private CSVEditor csvEditor;
	private Shell shell;
	private int columnIndex;
	/**
	 * Passed unchanged to searchCogs along with columnIndex and outputColumns.
	 */
	private int columnType;
	/**
	 * Written inside a syncExec runnable and read by the next one. Both run in order on the
	 * display thread.
	 */
	private int columnCount;

	private String[] outputColumns;
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	
	
	public CsvSearchCogRunnable(CSVEditor csvEditor, int columnIndex, int columnType, String[] outputColumns) {
		this.csvEditor = csvEditor;
		this.columnIndex = columnIndex;
		this.columnType = columnType;
		this.outputColumns = outputColumns;
		this.shell = csvEditor.getSite().getShell();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();
		
		searchCog(monitor);
		
		long timeEnd = System.currentTimeMillis();
		if (csvEditor.getDebug()) {
			System.out.println("Parsed COGs for "+ decimalFormat.format(((List<List<String>>) csvEditor.getModel()).size())+
					" rows in "+decimalFormat.format(timeEnd-timeStart)+"ms");
		}		
	}

	private void searchCog(IProgressMonitor monitor) throws InvocationTargetException {
		shell	.getDisplay()
				.syncExec(new Runnable() {
					@Override
					public void run() {
						columnCount = csvEditor.getColumnCount();
					}
				});

		shell	.getDisplay()
				.syncExec(new Runnable() {
					@Override
					public void run() {
						try {
							// The current column count is passed as the position argument.
							// Failures here are only printed, so the search below still runs.
							csvEditor.createColumns(new String[]{"COG", "COG Function"}, columnCount, true, true);
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (InterruptedException ignored) {
						}
					}
				});
		
		try {
			COGSearchRemoteHTTP cogSearch = new COGSearchRemoteHTTP(csvEditor);
			// Any exception from building or running the search reaches the caller as an
			// InvocationTargetException.
			cogSearch.searchCogs(columnIndex, columnType, outputColumns, monitor);
		} catch (Exception e1) {
			throw new InvocationTargetException(e1);
		}
	}
}
