/*
 * Adds two columns, "KOG" and "KOG Function", to the editor, then runs a KOGSearchRemoteHTTP
 * search over the chosen column and types. Every step runs through Display.syncExec on the editor
 * shell's display, so the search itself occupies the display thread until it ends. With debug on,
 * run prints the row count and elapsed milliseconds.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.taxonomy.KOG.KOGSearchRemoteHTTP;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class CsvSearchKogRunnable implements IRunnableWithProgress{
	private CSVEditor csvEditor;
	private int columnIndex;
	private int columnType;
	private String[] outputColumns;
	private Shell shell;
	/**
	 * Filled by the first syncExec and used by the second. The display thread runs the two in
	 * order.
	 */
	private int columnCount;

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	
	public CsvSearchKogRunnable(CSVEditor csvEditor, int columnIndex, int columnType, String[] outputColumns) {
		this.csvEditor = csvEditor;
		this.columnIndex = columnIndex;
		this.columnType = columnType;
		this.outputColumns = outputColumns;
		this.shell = csvEditor.getSite().getShell();
	}

	
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();
		
		searchKOG(monitor);
		
		long timeEnd = System.currentTimeMillis();
		if (csvEditor.getDebug()) {
			System.out.println("Parsed KOGS for "+ decimalFormat.format(((List<List<String>>) csvEditor.getModel()).size())+
					" rows in "+decimalFormat.format(timeEnd-timeStart)+"ms");
		}		
	}
	
	
	
	private void searchKOG(IProgressMonitor monitor) throws InvocationTargetException {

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
							// The third argument is false here, where the COG runnable passes
							// true. Exceptions are printed and not propagated.
							csvEditor.createColumns(new String[]{"KOG", "KOG Function"}, columnCount, false, true);
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (InterruptedException ignored) {
						}
					}
				});
		
		try {
			// Unlike the COG runnable, this search runs inside syncExec. The calling thread waits
			// until it returns, and the catch below wraps whatever reaches it in an
			// InvocationTargetException.
			shell	.getDisplay()
					.syncExec(new Runnable() {
						@Override
						public void run() {
							KOGSearchRemoteHTTP kogSearch = new KOGSearchRemoteHTTP(csvEditor);
							kogSearch.searchKogs(columnIndex, columnType, outputColumns, monitor);
						}
					});

		} catch (Exception e1) {
			throw new InvocationTargetException(e1);
		}
	}
}
