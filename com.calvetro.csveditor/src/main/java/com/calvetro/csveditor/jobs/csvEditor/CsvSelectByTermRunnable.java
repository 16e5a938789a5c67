/*
 * Tests the displayed text of one column in every table row against each of several terms, and
 * records matching row positions in one list per term. In regexp mode a term must match the whole
 * cell; otherwise the test is equality or substring, with optional case folding. The row count is
 * fixed at construction, and stepSize is set in run before the scan. Results come from
 * getMatchingIndices after run; cancellation is checked after each row.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectTermDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class CsvSelectByTermRunnable implements IRunnableWithProgress {
	/**
	 * Uses the default locale's number grouping for the progress and debug messages.
	 */
	private NumberFormat decimalFormat = NumberFormat.getInstance();
	private CSVEditor csvEditor;
	private int columnIndex;
	private int itemCount;
	private CsvSelectTermDialog.Term[] termList;
	/**
	 * Entry t belongs to termList[t]; each inner list is ascending because rows are visited in
	 * order, and a row appears in several lists if it matches several terms.
	 */
	private List<List<Integer>> listIndices;

	private Shell shell;
	// how many rows (percentage of the total loaded) need to be read before the
	// progress bar increases its value.
	private int stepSize = 1;

	// search values
	private boolean exact = false;
	private boolean ignoreCase = false;
	private boolean regexp = false;

	public CsvSelectByTermRunnable(CSVEditor csvEditor, int columnIndex, CsvSelectTermDialog.Term[] termList, boolean exact,
			boolean ignoreCase, boolean regexp) {
		this.csvEditor = csvEditor;
		this.columnIndex = columnIndex;
		this.termList = termList;
		this.exact = exact;
		this.ignoreCase = ignoreCase;
		this.regexp = regexp;

		this.shell = csvEditor.getSite().getShell();
		this.itemCount = csvEditor.getTable().getItemCount();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Example: 3,000 rows gives stepSize 30.
		if (itemCount > 100)
			stepSize = itemCount / 100;
		long timeStart = System.currentTimeMillis();
		this.selectByTerms(monitor);
		long timeEnd = System.currentTimeMillis();
		if (csvEditor.getDebug())
			System.out.println("Selected " + this.termList.length + " terms in "
					+ decimalFormat.format(timeEnd - timeStart) + "ms");
	}

	public List<List<Integer>> getMatchingIndices() {
		return listIndices;
	}

	private void selectByTerms(IProgressMonitor monitor) throws InterruptedException {
		try {
			// Built fresh on each run so every per-term list starts empty.
			listIndices = new ArrayList<List<Integer>>(termList.length);
			for (int i = 0; i < this.termList.length; i++) {
				listIndices.add(new ArrayList<Integer>());
			}

			monitor.beginTask("Select by terms", this.itemCount);
			for (int rowIndex = 0; rowIndex < this.itemCount; rowIndex++) {
				final int itemIndex = rowIndex;

				shell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// Reads the item's displayed text rather than the model.
						String rowValue = csvEditor.getTable().getItem(itemIndex).getText(columnIndex);
						for (int t = 0; t < termList.length; t++) {
							String currentTerm = termList[t].getTerm();
							// In regexp mode, exact is not applied, and the pattern must match
							// the whole cell value.
							if (regexp) {
								// Compiled for each row and term; matches() needs the whole cell
								// to match, so "ab" matches "AB" only with CASE_INSENSITIVE.
								if (Pattern.compile(currentTerm, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(rowValue).matches()) {
									listIndices.get(t).add(itemIndex);
								}
							} else {
								if (exact) {
									if (ignoreCase) {
										if (rowValue.equalsIgnoreCase(currentTerm)) {
											listIndices.get(t).add(itemIndex);
										}
									} else {
										if (rowValue.equals(currentTerm)) {
											listIndices.get(t).add(itemIndex);
										}
									}
								} else {
									if (ignoreCase) {
										System.out.println("partial ignore");
										// Substring test after lowercasing both sides, so the term
										// "Lo" finds "hello".
										if (rowValue.toLowerCase().indexOf(currentTerm.toLowerCase()) != -1) {
											listIndices.get(t).add(itemIndex);
										}
									} else {
										if (rowValue.indexOf(currentTerm) != -1) {
											listIndices.get(t).add(itemIndex);
										}
									}
								}
							}
						}
					}
				});

				if (rowIndex % stepSize == 0) {
					monitor.worked(this.stepSize);
					// rowIndex + 1 so the message counts rows from 1.
					monitor.subTask("Reading row " + decimalFormat.format(rowIndex + 1) + " of "
							+ decimalFormat.format(this.itemCount) + " total rows.");
				}
				// user cancel has to be terminated in order to make the progress bar
				// close
				if (monitor.isCanceled())
					throw new InterruptedException();
			}

		} finally {
			monitor.done();
		}
	}
}
