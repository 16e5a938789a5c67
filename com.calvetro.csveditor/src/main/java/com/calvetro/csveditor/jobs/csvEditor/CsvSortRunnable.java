/*
 * Sorts a table model, a list of rows of cell strings, in place by one column, as the body of a
 * progress-reporting operation. run picks the strategy from sortType: TYPE_ALPHANUM uses an
 * alphanumeric comparator, and every other type goes through sortNumericalGlobal. That method
 * first reduces each cell to number text with a WorksheetUtils parser chosen by the type, then
 * compares the values as doubles. sortMode, 1 or -1, multiplies or negates comparison results to
 * flip the order, and both constructors reduce to it. The monitor reports an unknown amount of
 * work and is always closed by done() in a finally block.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csvUtils.WorksheetUtils;
import com.calvetro.utils.AlphanumComparator2;

import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvSortRunnable implements IRunnableWithProgress {
	private final String TASK_NAME = "Sort";
	public static final int TYPE_ALPHANUM = 0;
	public static final int TYPE_SCIENTIFIC = 1;
	public static final int TYPE_EVALUE = 2;
	public static final int TYPE_SCORE = 3;
	public static final int TYPE_RANGE_START = 4;
	public static final int TYPE_RANGE_END = 5;
	public static final int TYPE_IDENTITIES = 6;
	public static final int TYPE_POSITIVES = 7;
	public static final int TYPE_ALIGN_LENGTH = 8;
	public static final int TYPE_SIMILARITY = 9;
	public static final int TYPE_HSP_QUERY_HIT = 10;

	public static final int MODE_ASCENDING = 1;
	public static final int MODE_DESCENDING = -1;

	private List<List<String>> model;
	private int columnIndex;
	private int sortType;
	private int sortMode;

	/**
	 * Maps the ascending flag onto MODE_ASCENDING or MODE_DESCENDING.
	 */
	public CsvSortRunnable(List<List<String>> model, int columnIndex, int sortType, boolean ascending) {
		this.model = model;
		this.columnIndex = columnIndex;
		this.sortType = sortType;
		if (ascending)
			sortMode = MODE_ASCENDING;
		else
			sortMode = MODE_DESCENDING;

	}

	/**
	 * Takes sortMode as given. The comparators only multiply by it or negate it, so a value of 0
	 * would make all non-empty cells compare equal.
	 */
	public CsvSortRunnable(List<List<String>> model, int columnIndex, int sortType, int sortMode) {
		this.model = model;
		this.columnIndex = columnIndex;
		this.sortType = sortType;
		this.sortMode = sortMode;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Every type other than TYPE_ALPHANUM takes the numeric path. This includes
		// TYPE_SCIENTIFIC, which has no parser of its own.
		if (sortType == TYPE_ALPHANUM) {
			sortAsAlphaNum(monitor);
		} else {
			sortNumericalGlobal(monitor);
		}

	}

	private void sortAsAlphaNum(IProgressMonitor monitor) {
		try {
			AlphanumComparator2 alphanumComparator = new AlphanumComparator2();
			monitor.beginTask(TASK_NAME, IProgressMonitor.UNKNOWN);
			monitor.subTask("Sorting column");
			Collections.sort(model, new Comparator<List<String>>() {

				@Override
				public int compare(List<String> o1, List<String> o2) {
					Collator collator = Collator.getInstance();
					collator.setStrength(Collator.PRIMARY);

					// empty cells go after non-empty ones
					if (o1.get(columnIndex).length() == 0 && o2.get(columnIndex).length() == 0)
						return 0;

					// These returns are not multiplied by sortMode, so empty cells stay at the
					// bottom in both directions.
					if (o1.get(columnIndex).length() == 0)
						return Integer.MAX_VALUE;

					if (o2.get(columnIndex).length() == 0)
						return Integer.MIN_VALUE;

					// The alphanumeric result is flipped by sortMode, so a descending sort
					// reverses only the non-empty cells.
					return alphanumComparator.compare(o1.get(columnIndex), o2.get(columnIndex)) * sortMode;

				}
			});

		} finally {
			monitor.done();
		}
	}

	private void sortAsNumber(IProgressMonitor monitor) {
		try {
			monitor.beginTask(TASK_NAME, IProgressMonitor.UNKNOWN);
			monitor.subTask("Sorting column");
			Collections.sort(model, new Comparator<List<String>>() {

				@Override
				public int compare(List<String> o1, List<String> o2) {
					return (Integer.parseInt(o1.get(columnIndex)) - Integer.parseInt(o1.get(columnIndex))) * sortMode;
				}
			});

		} finally {
			monitor.done();
		}
	}

	/**
	 * Hold the pair of cell texts for the compare call in sortNumericalGlobal. They are fields
	 * rather than locals and are overwritten on every comparison.
	 */
	String text1, text2;

	private void sortNumericalGlobal(IProgressMonitor monitor) {
		try {
			monitor.beginTask(TASK_NAME, IProgressMonitor.UNKNOWN);
			monitor.subTask("Sorting column");
			Collections.sort(model, new Comparator<List<String>>() {

				@Override
				public int compare(List<String> o1, List<String> o2) {

					// Trimmed raw text is the default. TYPE_SCIENTIFIC and any type not listed
					// below keep it unchanged and go straight to parseDouble.
					text1 = o1.get(columnIndex).trim();
					text2 = o2.get(columnIndex).trim();

					if (sortType == TYPE_SCORE) {
						text1 = WorksheetUtils.parseScoreColValue(o1.get(columnIndex).trim());
						text2 = WorksheetUtils.parseScoreColValue(o2.get(columnIndex).trim());
					} else if (sortType == TYPE_EVALUE) {
						text1 = WorksheetUtils.parseEvalueColValue(o1.get(columnIndex).trim());
						text2 = WorksheetUtils.parseEvalueColValue(o2.get(columnIndex).trim());
					} else if (sortType == TYPE_IDENTITIES) {
						text1 = WorksheetUtils.parseIdentitiesColValue(o1.get(columnIndex).trim());
						text2 = WorksheetUtils.parseIdentitiesColValue(o2.get(columnIndex).trim());
					} else if (sortType == TYPE_POSITIVES) {
						text1 = WorksheetUtils.parsePositivesColValue(o1.get(columnIndex).trim());
						text2 = WorksheetUtils.parsePositivesColValue(o2.get(columnIndex).trim());
					} else if (sortType == TYPE_ALIGN_LENGTH) {
						text1 = WorksheetUtils.parseAlignLengthColValue(o1.get(columnIndex).trim());
						text2 = WorksheetUtils.parseAlignLengthColValue(o2.get(columnIndex).trim());
					} else if (sortType == TYPE_HSP_QUERY_HIT) {
						text1 = WorksheetUtils.parseHspQueryColValue(o1.get(columnIndex).trim());
						text2 = WorksheetUtils.parseHspQueryColValue(o2.get(columnIndex).trim());
					} else if (sortType == TYPE_RANGE_START) {
						text1 = WorksheetUtils.parseHitFromColValue(o1.get(columnIndex).trim());
						text2 = WorksheetUtils.parseHitFromColValue(o2.get(columnIndex).trim());
					} else if (sortType == TYPE_RANGE_END) {
						text1 = WorksheetUtils.parseHitToColValue(o1.get(columnIndex).trim());
						text2 = WorksheetUtils.parseHitToColValue(o2.get(columnIndex).trim());
					} else if (sortType == TYPE_SIMILARITY) {
						text1 = WorksheetUtils.parseSimilarityColValue(o1.get(columnIndex).trim());
						text2 = WorksheetUtils.parseSimilarityColValue(o2.get(columnIndex).trim());
					}

					// Texts that are equal, ignoring case, compare equal before any parsing, so
					// two identical non-numeric cells never reach parseDouble.
					if (text1.equalsIgnoreCase(text2))
						return 0;

					if (text1.isEmpty() && text2.isEmpty())
						return 0;

					// As in the alphanumeric sort, empty text is placed after non-empty text
					// regardless of sortMode. For example, a descending sort still puts an empty
					// cell below 3.0.
					if (text1.isEmpty())
						return 1;

					if (text2.isEmpty())
						return -1;

					// parseDouble accepts scientific notation, e.g. "1e-5" becomes 0.00001 and
					// sorts before "0.001". Text that is not numeric throws a
					// NumberFormatException, which ends the sort and reaches the caller.
					Double d1 = Double.parseDouble(text1), d2 = Double.parseDouble(text2);

					// Example: ascending with d1 = 2.0 and d2 = 5.0 returns -1, so the first row
					// comes first. Descending returns 1 and reverses them.
					if (d1 < d2) {
						return -sortMode;
					}

					if (d1 > d2) {
						return sortMode;
					}

					return 0;

				}
			});

		} finally {
			monitor.done();
		}
	}
}
