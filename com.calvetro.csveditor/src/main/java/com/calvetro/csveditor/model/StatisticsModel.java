package com.calvetro.csveditor.model;

import com.calvetro.csvUtils.WorksheetUtils;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.goAnnotation.GOGraphModel;
import com.calvetro.csveditor.goAnnotation.GOTerm;
import com.calvetro.csveditor.views.statistics.StatisticsView;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.utils.PreferenceManager;

import java.awt.Color;
import java.awt.Paint;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class StatisticsModel {

	/**
	 * Caps -log10 of an e-value in generateEValueDataset, which makes MAX_EVALUE_EXPONENT + 1 bins
	 * numbered 0 to 180. Zero e-values and e-values of 1e-180 or smaller land in bin 180. The
	 * field is public, static and not final, so assigning it changes the bin count for every later
	 * call.
	 */
	public static int MAX_EVALUE_EXPONENT = 180;

	/**
	 * The x-axis label of the last simple distribution, scaled by its amplification if any.
	 */
	private String xLabel;

	/**
	 * The three domain keys are used for the running totals in the two GO total methods and as row
	 * keys in the per-domain GO bar datasets.
	 */
	private static final String CATEGORY_CC = "CC";

	private static final String CATEGORY_BP = "BP";

	private static final String CATEGORY_MF = "MF";
	
	/**
	 * Thrown by generateSimpleDistributionDataset when any parsed value is below 0.001. It is a
	 * non-static inner class, so creating one from outside needs an enclosing StatisticsModel
	 * instance.
	 */
	public class StatisticsTooSmallNumberException extends Exception {
		private static final long serialVersionUID = -4842977628111911480L;
	}
	
	/**
	 * Orders GOTerm keys by their counts in the given map, largest first. A key that is missing
	 * from the map makes get return null, and the comparison then throws a NullPointerException.
	 */
	public class TermComparator implements Comparator<Object> {
        Map<GOTerm, Integer> entry;
        public TermComparator(Map<GOTerm, Integer> entry) {
                this.entry = entry;
        }
        
        @Override
        public int compare( Object a,  Object b) {
	               
			// The negation turns Integer's ascending order into descending order. For counts a=5
			// and b=3, compareTo gives 1, so compare returns -1 and a sorts first.
			return -(entry.get(a).compareTo(entry.get(b)));
	               
        }
	}
	
	
	/**
	 * Pairs Xmatrix[i] with Ymatrix[i] as the points of one series named "First". Ymatrix must be
	 * at least as long as Xmatrix, otherwise indexing past its end throws.
	 */
	public static XYDataset createXYDataset(int[] Xmatrix, int[] Ymatrix) {
		final XYSeries series1 = new XYSeries("First");
		for (int i = 0; i < Xmatrix.length; i++) {
			series1.add(Xmatrix[i], Ymatrix[i]);
		}
		final XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series1);

		return dataset;
	}

	/**
	 * Uses each category name as both the row key and the column key, so every bar sits in its own
	 * series. integers must be at least as long as categoriesMatrix.
	 */
	public CategoryDataset createBarDataset(String[] categoriesMatrix, Integer[] integers) {
		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (int i = 0; i < categoriesMatrix.length; i++) {
			dataset.addValue(integers[i], categoriesMatrix[i], categoriesMatrix[i]);
		}
		return dataset;
	}

	/**
	 * Generates evalue histogram dataset
	 * 
	 * @param model
	 *            CSV model
	 * @param columnEvalue
	 *            index of e-value column
	 * @param smoothFactor
	 *            Smooth factor
	 * @param monitor
	 *            Progress monitor
	 * @return XYDataset with histogram dataset
	 * @throws NumberFormatException
	 */
	public XYDataset generateEValueDataset(List<List<String>> model, int columnEvalue, double smoothFactor, IProgressMonitor monitor)
			throws NumberFormatException, NullPointerException, InterruptedException {
		// Works in four monitored passes: collect the non-blank cells, parse each one and reduce
		// it to a rounded base-10 exponent, set up a zero-filled bin array, then count each
		// exponent into its bin. The monitor must not be null.
		List<String> eValueOrigDataStr = new ArrayList<String>();
		List<Double> eValueOrigData = new ArrayList<Double>();
		List<Integer> eValueLogData = new ArrayList<Integer>();

		int colCount = 0;
		int exp;

		if (model == null) {
			throw new NullPointerException("Model is null");
		}

		// The budget is four ticks per row. The actual ticks are one per row, one per parsed
		// value, 181 for bin setup and one per value again, so the total may differ from the
		// budget.
		monitor.beginTask("Generating evalue dataset...", model.size() * 4);
		monitor.subTask("Reading column values...");
		for (List<String> row : model) {
			// A row shorter than columnEvalue + 1 throws IndexOutOfBoundsException. A cell is kept
			// only when its trimmed text is non-empty, but it is stored untrimmed and trimmed
			// again when parsed.
			String value = row.get(columnEvalue).trim();
			if (value.length() > 0) {
				eValueOrigDataStr.add(row.get(columnEvalue));
				colCount++;
			}
			monitor.worked(1);
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}

		}

		monitor.subTask("Parsing values as double...");
		colCount = 0;
		for (String data : eValueOrigDataStr) {
			if (data.trim().length() >= 0) {
				try {
					// The cell first passes through WorksheetUtils.parseEvalueColValue. Any
					// exception from that call or from Double.parseDouble is rethrown as a
					// NumberFormatException that quotes the raw cell, which aborts the whole
					// dataset.
					eValueOrigData.add(colCount, Double.parseDouble(WorksheetUtils.parseEvalueColValue(data.trim())));
				} catch (Exception ex) {
					throw new NumberFormatException("Not a numeric value '" + data + "'");
				}
				// Get the logarithm
				exp = (int) Math.round(Math.log10(eValueOrigData.get(colCount)));
				// Values of 1e-180 or smaller are clamped. For example, 1e-200 gives exp = -200,
				// and since 200 >= 180, exp becomes -180, which is bin 180.
				if (-exp >= MAX_EVALUE_EXPONENT) {
					// Upper limit for e-value
					exp = -MAX_EVALUE_EXPONENT;
				}
				// This check is needed because log10(0) is negative infinity, and Math.round of
				// that, cast to int, comes out as 0. Without this line a zero e-value would fall
				// into bin 0 beside values near 1, instead of the top bin.
				if (eValueOrigData.get(colCount) == 0.0) {
					// Upper limit for zero values
					exp = -MAX_EVALUE_EXPONENT;
				}
				// Switch positive values to negative ones
				if (exp >= 0) {
					// Positive exponents are mirrored onto the same bins as small e-values. For
					// example, 200 gives log10 of about 2.30, which rounds to 2, flips to -2 and
					// is counted in bin 2 together with values near 1e-2.
					exp = -exp;
				}
				try {
					// The stored bin is -exp, so with the mirroring and clamping above it is zero
					// or positive.
					eValueLogData.add(colCount, -exp);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				colCount++;
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		}

		// x holds the bin numbers 0 to MAX_EVALUE_EXPONENT, and y holds the count for each bin.
		int[] xMatrix = new int[StatisticsModel.MAX_EVALUE_EXPONENT + 1];
		int[] yMatrix = new int[StatisticsModel.MAX_EVALUE_EXPONENT + 1];

		monitor.subTask("Initializing dataset matrix...");
		for (int i = 0; i < xMatrix.length; i++) {
			xMatrix[i] = i;
			yMatrix[i] = 0;
			monitor.worked(1);
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}
		}
		int bin;

		monitor.subTask("Counting values...");
		for (int i = 0; i < eValueLogData.size(); i++) {
			bin = eValueLogData.get(i);
			// Each bin number comes from eValueLogData and is used directly as an array index.
			yMatrix[bin]++;
			monitor.worked(1);
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}
		}
		monitor.subTask("Finished");
		monitor.done();

		return createXYDataset(xMatrix, yMatrix);

	}

	/**
	 * Builds a histogram of one numeric column: it collects the non-empty cells, parses them,
	 * scales values below 1 up by a power of ten, rounds them to integers and counts each integer
	 * into its own bin. The xLabel parameter shadows the field and is written back to it with any
	 * scale suffix appended. A null monitor is allowed.
	 */
	public XYDataset generateSimpleDistributionDataset(List<List<String>> model, String xLabel, int column, double smoothfactor, String columnName,
			IProgressMonitor monitor) throws NumberFormatException, NullPointerException, InterruptedException,StatisticsTooSmallNumberException {

		List<String> origDataStr = new ArrayList<String>();
		double[] similOrigData;

		if (monitor != null) {
			monitor.beginTask("Creating statistics...", model.size());
		}

		if (monitor != null) {
			monitor.subTask("Reading column contents...");
		}

		int colCount = 0;
		for (List<String> row : model) {
			String data = row.get(column);

			// Only null or empty cells are skipped. A whitespace-only cell is kept, and its
			// trimmed form then goes to the parser.
			if (data != null && !data.isEmpty()) {
				origDataStr.add(row.get(column));
				colCount++;
			}
			if (monitor != null) {
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		}

		if (monitor != null) {
			monitor.subTask("Parsing data to double...");
		}
		// Both arrays have one slot more than the number of kept values. That last slot stays 0,
		// so it is seen by the min and max scans below and lets getMaxValue(double[]), which needs
		// at least two entries, accept a column with a single value. The counting loop stops at
		// colCount and skips it.
		similOrigData = new double[colCount + 1];
		int[] similIntData = new int[colCount + 1];
		colCount = 0;
		for (String data : origDataStr) {
			if (data.length() == 0) {
				data = "0";
			}
			try {
					// The text is converted by WorksheetUtils.parseColValueAuto using the column
					// name. Any value below 0.001, including zero and negative numbers, raises
					// StatisticsTooSmallNumberException. That exception is not caught by the
					// NumberFormatException handler, so it reaches the caller.
					similOrigData[colCount] = Double.parseDouble(WorksheetUtils.parseColValueAuto(columnName, data.trim()));
					if(similOrigData[colCount] < 0.001){
						throw new StatisticsTooSmallNumberException();
					}
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					throw new NumberFormatException("Invalid numerical value '" + data + "'");
				}
			colCount++;
		}

		Double maxValueReal = getMaxValue(similOrigData);
		Double minValueReal = getMinValue(similOrigData);
		//Find the most appropiate amplification size
		// Multiple every value and round to an integer
		int ampFactor = 1;
		// If the largest value is below 1, it is multiplied by 10 until it reaches 80, and
		// ampFactor tracks the power of ten. For example, with a maximum of 0.05 the maximum
		// becomes 0.5, then 5, then 50, then 500, and ampFactor ends at 10000. The 0.001 floor
		// above keeps the maximum positive, so this loop ends. A maximum of 1 or more, even below
		// 80, keeps a factor of 1.
		if (maxValueReal < 1) {
			int i = 1;
			while (maxValueReal < 80) {
				ampFactor = (int) Math.pow(10, i);
				maxValueReal = maxValueReal * 10;
				i++;

			}
		}
		// After scaling, each value is rounded to an int that later serves as its bin index. For
		// example, 0.0123 times 10000 gives 123. A value of 0.001 with factor 1 rounds to bin 0.
		for (int j = 0; j < similOrigData.length; j++) {
			similOrigData[j] = similOrigData[j] * ampFactor;
			int rounded = (int) Math.round(similOrigData[j]);
			similIntData[j] = rounded;
		}
		int maxValue = getMaxValue(similIntData);
		int minValue = getMinValue(similIntData);

		if (ampFactor != 1) {
			maxValueReal = getMaxValue(similOrigData);
			minValueReal = getMinValue(similOrigData);
			maxValue = getMaxValue(similIntData);
			minValue = getMinValue(similIntData);
		}

		// Create range for bins
		int catSize = maxValue + 1;
		// There is one bin for every integer from 0 to the largest rounded value. Values are at
		// least 0.001 before scaling, so no rounded value is negative.
		int[] xMatrix = new int[catSize];
		int[] yMatrix = new int[catSize];

		if (monitor != null) {
			monitor.subTask("Initializing dataset matrix...");
		}
		for (int i = 0; i < xMatrix.length; i++) {
			xMatrix[i] = i;
			yMatrix[i] = 0;
		}

		// Count the values in every bin
		if (monitor != null) {
			monitor.subTask("Counting values");
		}
		// Only the first colCount entries are counted, so the zero padding slot adds nothing to
		// bin 0.
		for (int i = 0; i < colCount; i++) {
			int bin = similIntData[i];
			yMatrix[bin]++;
		}

		if (ampFactor != 1) {
			// The axis label records the scale. For example, an ampFactor of 10000 appends "
			// x10e4".
			xLabel = xLabel + " x10e" + (int) Math.log10(ampFactor);
		}
		this.xLabel = xLabel;
		if (monitor != null) {
			monitor.done();
		}
		return createXYDataset(xMatrix, yMatrix);

	}

	/**
	 * Returns the label stored by the most recent generateSimpleDistributionDataset call, or null
	 * if that method has not run on this instance.
	 */
	public String getXLabel() {
		return xLabel;
	}

	/**
	 * Linear scan seeded with the first element. An empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getMaxValue(int[] numbers) {
		int maxValue = numbers[0];
		for (int i = 1; i < numbers.length; i++) {
			if (numbers[i] > maxValue) {
				maxValue = numbers[i];
			}
		}
		return maxValue;
	}

	/**
	 * Same scan over boxed values. Each element is unboxed, so a null element throws a
	 * NullPointerException.
	 */
	public static int getMaxValue(Integer[] numbers) {
		int maxValue = numbers[0];
		for (int i = 1; i < numbers.length; i++) {
			if (numbers[i] > maxValue) {
				maxValue = numbers[i];
			}
		}
		return maxValue;
	}

	/**
	 * Rejects null or arrays with fewer than two entries by throwing a NullPointerException, so
	 * callers with a single value need padding, as in generateSimpleDistributionDataset.
	 */
	public static double getMaxValue(double[] numbers) throws NullPointerException {
		if (numbers == null || numbers.length < 2) {
			throw new NullPointerException("Null values or comparing less than 2 values");
		}
		double maxValue = numbers[0];
		for (int i = 1; i < numbers.length; i++) {
			if (numbers[i] > maxValue) {
				maxValue = numbers[i];
			}
		}
		return maxValue;
	}

	/**
	 * Has the same two-entry precondition as getMaxValue(double[]).
	 */
	public static int getMinValue(int[] numbers) throws NullPointerException {
		if (numbers == null || numbers.length < 2) {
			throw new NullPointerException("Null values or comparing less than 2 values");
		}
		int minValue = numbers[0];
		for (int i = 1; i < numbers.length; i++) {
			if (numbers[i] < minValue) {
				minValue = numbers[i];
			}
		}
		return minValue;
	}

	/**
	 * Has no length check, so an empty array throws ArrayIndexOutOfBoundsException.
	 */
	public static double getMinValue(double[] numbers) {
		double minValue = numbers[0];
		for (int i = 1; i < numbers.length; i++) {
			if (numbers[i] < minValue) {
				minValue = numbers[i];
			}
		}
		return minValue;
	}

	/**
	 * Orders Integer[] rows by the value in one column, largest first. For example, on column 1,
	 * {0, 7} sorts before {0, 2}. A null cell in that column throws a NullPointerException.
	 */
	class TwoDimcolumnComparator implements Comparator<Object> {
		private int columnToSortOn;

		public TwoDimcolumnComparator(int columnToSortOn) {
			this.columnToSortOn = columnToSortOn;
		}

		@SuppressWarnings("unchecked")
		public int compare(Object o1, Object o2) {
			Integer[] row1 = (Integer[]) o1;
			Integer[] row2 = (Integer[]) o2;
			return (row2[columnToSortOn]).compareTo(row1[columnToSortOn]);
		}
	}

	/**
	 * Puts each row into one annotation stage and sends the counts to the statistics view as a bar
	 * chart. A row is NoBlastHits when its e-value cell is empty, NoSigBlastHits when the e-value
	 * is at or above the threshold, Mapped when it has no usable GO token, and GO Annot.
	 * otherwise. Every row adds to Total. GO+EC Annot. rows are also counted in GO Annot., so
	 * those two bars overlap.
	 */
	public void generateAnnotationDistrStatistics(int goDataColumn, int ecDataColumn, CSVEditor csvEditor, String graphTitle, java.util.List<String> graphOptions,
			List<String> statisticsTypeOptions) {

		boolean withECcodes = false;
		double evalueThreshold = 0.0001;
		Integer counterBlastNoHits = 0;
		Integer counterBlastNoSig = 0;
		Integer counterBlastSigNOGO = 0;
		Integer counterBlastSigGO = 0;
		Integer counterBlastSigGOEC = 0;
		Integer counterTotal = 0;

		// EC counting is switched on by any option that contains the text "with EC codes".
		for (String ops : statisticsTypeOptions) {
			if (ops.contains("with EC codes")) {
				withECcodes = true;
			}
		}

		// The preference value overrides the 0.0001 default. Text that is not numeric makes
		// Double.parseDouble throw, and the method then stops before counting anything.
		String thresholdText = PreferenceManager.getInstance().get("evalueThreshold", "");
		if (!thresholdText.isEmpty()) {
			evalueThreshold = Double.parseDouble(thresholdText);
		}

		// find colIndices
		int evalueCol = csvEditor.getColumnIndexForName("e-value");

		// With no "e-value" column, the method returns without drawing a chart.
		if (evalueCol < 0) {
			return;
		}

		// The model is cast without a check to rows of strings. A row that is too short for any of
		// the column indexes throws.
		for (List<String> row : (List<List<String>>) csvEditor.getModel()) {
			String GOstr = row.get(goDataColumn);
			String ECstr = "";
			// Without EC counting, ECstr stays "". Splitting it gives one empty token, so
			// cuentaECs stays 0 and the GO+EC counter never rises.
			if (withECcodes) {
				ECstr = row.get(ecDataColumn);
			}

			String eValueStr = row.get(evalueCol);
			if (!eValueStr.isEmpty()) {
				// A decimal comma is accepted. For example, "1,5e-10" becomes "1.5e-10" before
				// parsing.
				Double eValue = Double.parseDouble(eValueStr.trim().replace(',', '.'));
				if (eValue < evalueThreshold) {
					// check GO
					if (!(GOstr == null || GOstr.contains("--UD--"))) {
						String[] splitedDataGO = GOstr.split(";");
						int cuentaGos = 0;
						for (String d : splitedDataGO) {
							// Blank tokens and tokens containing "--UD--" are not counted. For
							// example, "GO:1; ;GO:2" counts 2.
							if (!d.trim().isEmpty() && !d.contains("--UD--")) {
								cuentaGos++;
							}
						}
						// If at least one GO is found
						if (cuentaGos > 0) {
							counterBlastSigGO++;
							String[] splitedDataEC = ECstr.split(";");
							int cuentaECs = 0;
							for (String e : splitedDataEC) {
								if (!e.trim().isEmpty() && !e.contains("--UD--")) {
									cuentaECs++;
								}
							}
							if (cuentaECs > 0) {
								counterBlastSigGOEC++;
							}
						} else {
							counterBlastSigNOGO++;
						}
					} else {
						counterBlastSigNOGO++;
					}
				} else {
					counterBlastNoSig++;
				}
			} else {
				counterBlastNoHits++;
			}
			counterTotal++;
		}

		String[] clasesAnnotations;
		Integer[] countAnnotations;

		// The labels and counts are parallel arrays. With EC counting the extra "GO+EC Annot"
		// entry sits before "Total".
		if (withECcodes) {
			clasesAnnotations = new String[] { "NoBlastHits", "NoSigBlastHits", "Mapped", "GO Annot.", "GO+EC Annot", "Total" };
			countAnnotations = new Integer[] { counterBlastNoHits, counterBlastNoSig, counterBlastSigNOGO, counterBlastSigGO, counterBlastSigGOEC, counterTotal };
		} else {
			clasesAnnotations = new String[] { "NoBlastHits", "NoSigBlastHits", "Mapped", "GO Annot.", "Total" };
			countAnnotations = new Integer[] { counterBlastNoHits, counterBlastNoSig, counterBlastSigNOGO, counterBlastSigGO, counterTotal };
		}

		// The view is looked up by its identifier and cast to StatisticsView, and then the bar
		// chart is drawn there with an empty x label and no further options.
		final StatisticsView statisticsView = (StatisticsView) WorkspaceUtils.findView("com.calvetro.gydbpro.views.statistics.StatisticsView");
		String xLabel = "";
		Paint[] barColors = new Color[] { Color.red, Color.pink, Color.blue, Color.green, Color.yellow };
		statisticsView.generateBarChart(clasesAnnotations, countAnnotations, graphTitle, xLabel, null, barColors);

	}

	/**
	 * Generates category dataset based on model column values
	 * 
	 * @param model
	 *            CSV model
	 * @param columnIndex
	 *            Index of model column
	 * @param maxCategories
	 *            Maximum categories to show
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param monitor
	 *            Progress monitor
	 * @return Categories dataset
	 */
	public CategoryDataset generateCategoryDataset(List<List<String>> model, int columnIndex, int maxCategories, int minPercent, IProgressMonitor monitor)
			throws NullPointerException, IndexOutOfBoundsException, InterruptedException {

		// The whole cell text is the category key, without splitting or trimming, so "A" and " A"
		// are counted separately. The monitor must not be null.
		int modelLength = model.size();

		DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();
		Map<String, Integer> map = new HashMap<String, Integer>();
		List<String> sortedKeys;
		Integer value;
		int countCategories;
		int countItems = 0;
		int minItems = 0;
		int countOthers = 0;

		if (model == null) {
			throw new NullPointerException("Model is null");
		}

		monitor.beginTask("Category statistics", modelLength);

		monitor.subTask("Reading data column");
		// A row shorter than columnIndex + 1 throws IndexOutOfBoundsException.
		for (int i = 0; i < modelLength; i++) {
			String key = model.get(i).get(columnIndex);
			if ((key != null) && (key.length() != 0)) {
				if (map.containsKey(key)) {
					value = map.get(key);
					value++;
					map.put(key, value);
				} else {
					map.put(key, 1);
				}
			} else {
				// Skipped cells also skip the progress tick and the cancel check, so a run of
				// empty rows cannot be cancelled until a non-empty row is reached.
				continue;
			}
			monitor.worked(1);
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}
		}
		monitor.subTask("Sorting categories");
		// Keys with equal counts keep the HashMap's iteration order, because the sort is stable.
		sortedKeys = sortByValue(map);
		countCategories = map.size();
		for (int i = 0; i < sortedKeys.size(); i++) {
			countItems += map.get(sortedKeys.get(i));
		}
		// The share is taken before dividing: 250 items at 30% gives 75.
		minItems = countItems * minPercent / 100;
		if (countCategories > maxCategories) {
			// sortByValue sorts ascending, so the walk starts at the largest count. For example,
			// with 10 categories and maxCategories 4, indices 9, 8 and 7 may get their own bar and
			// indices 6 down to 0 go to Others. One slot is held back for Others.
			for (int i = countCategories - 1; i > (countCategories - maxCategories); i--) {
				// Even inside the top slots, a category below minItems goes to Others instead of
				// getting its own bar.
				if (map.get(sortedKeys.get(i)) >= minItems) {
					categoryDataset.addValue(map.get(sortedKeys.get(i)), "Sequences", (Comparable<?>) sortedKeys.get(i));
				} else {
					countOthers += map.get(sortedKeys.get(i));
				}
			}

			// Add everything meant to be 'others'
			for (int i = countCategories - maxCategories; i >= 0; i--) {
				countOthers += map.get(sortedKeys.get(i));
			}
			categoryDataset.addValue(countOthers, "Sequences", "Others");
		} else {
			// With maxCategories or fewer categories, every category gets a bar, largest first,
			// and no Others bar is added.
			for (int i = countCategories - 1; i >= 0; i--) {
				categoryDataset.addValue(map.get(sortedKeys.get(i)), "Sequences", (Comparable<?>) sortedKeys.get(i));
			}
		}

		monitor.done();

		return categoryDataset;
	}

	/**
	 * Generates GO pie datasets for Molecular Function, Cellular Component, Biological Process
	 * 
	 * @param model
	 *            CSV model
	 * @param column
	 *            index of GO column
	 * @param maxCategories
	 *            Maximum categories to count - others considered above that limit
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param monitor
	 *            Progress monitor
	 * @return Pie datasets for MF, CC and BP
	 * @throws NullPointerException
	 * @throws IndexOutOfBoundsException
	 * @throws InterruptedException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public PieDataset[] generateGoPieDataset(List<List<String>> model, int column, int maxCategories, int minPercent, IProgressMonitor monitor)
			throws NullPointerException, IndexOutOfBoundsException, InterruptedException, ClassNotFoundException, SQLException {
		// Level 0 means no level filter. The delegate returns MF, CC and BP in slots 0, 1 and 2.
		return generateGoPieDataset(model, column, maxCategories, minPercent, 0, monitor);
	}

	/**
	 * Generates GO pie datasets for Molecular Function, Cellular Component, Biological Process
	 * 
	 * @param model
	 *            CSV model
	 * @param column
	 *            index of GO column
	 * @param maxCategories
	 *            Maximum categories to count - others considered above that limit
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param level
	 *            GO level to filter by
	 * @param monitor
	 *            Progress monitor
	 * @return Pie datasets for MF, CC and BP
	 * @throws NullPointerException
	 * @throws IndexOutOfBoundsException
	 * @throws InterruptedException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	private PieDataset[] generateGoPieDataset(List<List<String>> model, int column, int maxCategories, int minPercent, int level, IProgressMonitor monitor)
			throws NullPointerException, IndexOutOfBoundsException, InterruptedException, ClassNotFoundException, SQLException {

		// Counts GO terms per domain from ";"-separated tokens, optionally keeps only terms of one
		// level, then applies the top-N and "Others" rule to each domain. It fills dataset[0] with
		// MF, dataset[1] with CC and dataset[2] with BP. The monitor must not be null, and the
		// finally block always calls monitor.done().
		DefaultPieDataset[] dataset;

		int modelLength;

		Map<String, Integer> mapCC;
		Map<String, Integer> mapMF;
		Map<String, Integer> mapBP;

		List<String> sortedKeysCC;
		List<String> sortedKeysMF;
		List<String> sortedKeysBP;

		int countCategoriesCC;
		int countCategoriesMF;
		int countCategoriesBP;

		int countOthersCC;
		int countOthersMF;
		int countOthersBP;

		int countItemsCC;
		int countItemsMF;
		int countItemsBP;

		int minItemsCC;
		int minItemsMF;
		int minItemsBP;

		try {
			dataset = new DefaultPieDataset[3];

			modelLength = model.size();

			mapCC = new HashMap<String, Integer>();
			mapMF = new HashMap<String, Integer>();
			mapBP = new HashMap<String, Integer>();

			dataset[0] = new DefaultPieDataset();
			dataset[1] = new DefaultPieDataset();
			dataset[2] = new DefaultPieDataset();

			if (model == null) {
				throw new NullPointerException("Model is null");
			}

			// The budget is one tick per row plus one per domain, plus one more when a level is
			// given.
			int taskLength = modelLength + 3;
			if (level > 0) {
				taskLength++;
			}

			monitor.beginTask("GO pie dataset", taskLength);
			monitor.subTask("Reading column data");

			for (int i = 0; i < modelLength; i++) {
				String key = model.get(i).get(column);

				if ((key == null) || (key.length() == 0)) {
					continue;
				}

				// A cell such as "[C]GO:0005634: nucleus; [F]GO:0003677: DNA binding" is split
				// into two tokens, and each token is trimmed.
				String tokens[] = key.trim().split(";");
				StringBuilder builder = new StringBuilder();
				for (String token : tokens) {
					token = token.trim();

					// Reseteo el builder para cada término.
					builder = new StringBuilder();

					// The three patterns need different tag letters, so a token matches at most
					// one of them, and the builder is only appended to once per token.
					Matcher matcherCC = patternCC.matcher(token);
					Matcher matcherMF = patternMF.matcher(token);
					Matcher matcherBP = patternBP.matcher(token);

					// The leading domain tag (group 1) is dropped from the key. For example,
					// "[C]GO:0001234: some term" and "[C]0001234: some term" are both counted as
					// "GO:0001234 some term", and a token without a tag is counted in no domain.
					if (matcherCC.matches()) {
						builder.append("GO:");
						builder.append(matcherCC.group(3));
						// The literal name "null" is dropped. For example, "[F]GO:0003674: null"
						// is counted as "GO:0003674". A trailing parenthesised word is matched by
						// group 6 and left out of the key, so "[P]GO:0008150: biological_process
						// (IEA)" is counted as "GO:0008150 biological_process".
						if ((matcherCC.group(5) != null) && (matcherCC.group(5).length() > 0) && (!"null".equals(matcherCC.group(5)))) {
							builder.append(" " + matcherCC.group(5));
						}
						String t = builder.toString();
						if (mapCC.containsKey(t)) {
							Integer value = mapCC.get(t);
							value++;
							mapCC.put(t, value);
						} else {
							mapCC.put(t, 1);
						}
					}

					if (matcherMF.matches()) {
						builder.append("GO:");
						builder.append(matcherMF.group(3));
						if ((matcherMF.group(5) != null) && (matcherMF.group(5).length() > 0) && (!"null".equals(matcherMF.group(5)))) {
							builder.append(" " + matcherMF.group(5));
						}
						String t = builder.toString();
						if (mapMF.containsKey(t)) {
							Integer value = mapMF.get(t);
							value++;
							mapMF.put(t, value);
						} else {
							mapMF.put(t, 1);
						}
					}

					if (matcherBP.matches()) {
						builder.append("GO:");
						builder.append(matcherBP.group(3));
						if ((matcherBP.group(5) != null) && (matcherBP.group(5).length() > 0) && (!"null".equals(matcherBP.group(5)))) {
							builder.append(" " + matcherBP.group(5));
						}
						String t = builder.toString();

						if (mapBP.containsKey(t)) {
							Integer value = mapBP.get(t);
							value++;
							mapBP.put(t, value);
						} else {
							mapBP.put(t, 1);
						}
					}
				}

				// Rows with empty cells were skipped by the continue above, so they neither tick
				// the monitor nor check for cancellation.
				monitor.worked(1);

				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

			// If a level is defined, keep only the terms of that level

			if (level > 0 && level < 16) {
				// Only levels 1 to 15 trigger filtering. Other positive values still add a tick to
				// the budget but skip this step.
				monitor.subTask("Filtering by level");
				// GoLevel.filterByLevel returns the map that replaces each domain's counts. The
				// connection is opened just before use and closed right after.
				GoLevel goLevel = new GoLevel();
				goLevel.initConnection();
				// If the connection was not started, the exception is swallowed, and any map not
				// yet replaced keeps its unfiltered counts.
				try {
					mapMF = goLevel.filterByLevel(mapMF, level);
					mapBP = goLevel.filterByLevel(mapBP, level);
					mapCC = goLevel.filterByLevel(mapCC, level);
				} catch (GoLevel.GoLevelConnectionNotStarted e) {

				}
				goLevel.closeConnection();
				monitor.worked(1);
			}

			// Molecular Function goes into dataset[0], using the same top-N and Others rule as
			// generateCategoryDataset.
			monitor.subTask("Parsing Mollecular Function");
			sortedKeysMF = sortByValue(mapMF);
			countCategoriesMF = mapMF.size();

			countItemsMF = 0;
			minItemsMF = 0;
			countOthersMF = 0;

			for (int i = 0; i < sortedKeysMF.size(); i++) {
				countItemsMF += mapMF.get(sortedKeysMF.get(i));
			}

			// The threshold is computed per domain from that domain's own total.
			minItemsMF = countItemsMF * minPercent / 100;

			if (countCategoriesMF > maxCategories) {
				for (int i = countCategoriesMF - 1; i > (countCategoriesMF - maxCategories); i--) {
					if (mapMF.get(sortedKeysMF.get(i)) >= minItemsMF) {
						dataset[0].setValue((Comparable<?>) sortedKeysMF.get(i), mapMF.get(sortedKeysMF.get(i)));
					} else {
						countOthersMF += mapMF.get(sortedKeysMF.get(i));
					}
				}
				// Add everything meant to be 'others'
				for (int i = countCategoriesMF - maxCategories; i >= 0; i--) {
					countOthersMF += mapMF.get(sortedKeysMF.get(i));
				}
				dataset[0].setValue("Others", countOthersMF);
			} else {
				for (int i = countCategoriesMF - 1; i >= 0; i--) {
					dataset[0].setValue((Comparable<?>) sortedKeysMF.get(i), mapMF.get(sortedKeysMF.get(i)));
				}
			}

			monitor.worked(1);

			// Cellular Component goes into dataset[1].
			monitor.subTask("Parsing Cellular Component");
			sortedKeysCC = sortByValue(mapCC);
			countCategoriesCC = mapCC.size();

			countItemsCC = 0;
			minItemsCC = 0;
			countOthersCC = 0;
			for (int i = 0; i < sortedKeysCC.size(); i++) {
				countItemsCC += mapCC.get(sortedKeysCC.get(i));
			}

			minItemsCC = countItemsCC * minPercent / 100;
			if (countCategoriesCC > maxCategories) {
				for (int i = countCategoriesCC - 1; i > (countCategoriesCC - maxCategories); i--) {
					if (mapCC.get(sortedKeysCC.get(i)) >= minItemsCC) {
						dataset[1].setValue((Comparable<?>) sortedKeysCC.get(i), mapCC.get(sortedKeysCC.get(i)));
					} else {
						countOthersCC += mapCC.get(sortedKeysCC.get(i));
					}
				}
				// Add everything meant to be 'others'
				for (int i = countCategoriesCC - maxCategories; i >= 0; i--) {
					countOthersCC += mapCC.get(sortedKeysCC.get(i));
				}
				dataset[1].setValue("Others", countOthersCC);
			} else {
				for (int i = countCategoriesCC - 1; i >= 0; i--) {
					dataset[1].setValue((Comparable<?>) sortedKeysCC.get(i), mapCC.get(sortedKeysCC.get(i)));
				}
			}

			monitor.worked(1);

			// Biological Process goes into dataset[2].
			monitor.subTask("Parsing Biological Process");
			sortedKeysBP = sortByValue(mapBP);
			countCategoriesBP = mapBP.size();

			countItemsBP = 0;
			minItemsBP = 0;
			countOthersBP = 0;
			for (int i = 0; i < sortedKeysBP.size(); i++) {
				countItemsBP += mapBP.get(sortedKeysBP.get(i));
			}

			minItemsBP = countItemsBP * minPercent / 100;

			if (countCategoriesBP > maxCategories) {
				for (int i = countCategoriesBP - 1; i > (countCategoriesBP - maxCategories); i--) {
					if (mapBP.get(sortedKeysBP.get(i)) >= minItemsBP) {
						dataset[2].setValue((Comparable<?>) sortedKeysBP.get(i), mapBP.get(sortedKeysBP.get(i)));
					} else {
						countOthersBP += mapBP.get(sortedKeysBP.get(i));
					}
				}
				// Add everything meant to be 'others'
				for (int i = countCategoriesBP - maxCategories; i >= 0; i--) {
					countOthersBP += mapBP.get(sortedKeysBP.get(i));
				}
				dataset[2].setValue("Others", countOthersBP);
			} else {
				for (int i = countCategoriesBP - 1; i >= 0; i--) {
					dataset[2].setValue((Comparable<?>) sortedKeysBP.get(i), mapBP.get(sortedKeysBP.get(i)));
				}

			}
			monitor.worked(1);
		} finally {
			monitor.done();
		}
		return dataset;
	}

	/**
	 * Level 0 counts every tagged token, although the delegate still opens a GoLevel connection.
	 */
	public PieDataset generateGoTotalPieDataset(List<List<String>> model, int column, IProgressMonitor monitor) throws InterruptedException,
			ClassNotFoundException, SQLException {
		return generateGoTotalPieDataset(model, column, 0, monitor);
	}

	/**
	 * Counts tokens, not rows, by their leading domain tag into three totals and returns them as
	 * three pie slices. A row with two "[C]" terms adds 2 to Cellular Component. The GoLevel
	 * connection is opened even when level is 0 and is closed in the finally block, which also
	 * ends the monitor.
	 */
	private PieDataset generateGoTotalPieDataset(List<List<String>> model, int column, int level, IProgressMonitor monitor) throws InterruptedException,
			ClassNotFoundException, SQLException {
		GoLevel goLevel = new GoLevel();

		try {

			DefaultPieDataset dataset;

			int modelLength;

			Map<String, Integer> mapCategory;

			// Unlike the regular-expression patterns, these tags must appear with the opening
			// bracket at the very start of the token, so "C]GO:..." is not counted here.
			String CC = "[C]";
			String MF = "[F]";
			String BP = "[P]";

			goLevel.initConnection();

			dataset = new DefaultPieDataset();

			mapCategory = new HashMap<String, Integer>();

			modelLength = model.size();

			monitor.beginTask("GO overall dataset", modelLength);

			monitor.subTask("Reading data column");

			// The zero seeds make every later get return a number, so the increments never unbox
			// null.
			mapCategory.put(CATEGORY_CC, 0);
			mapCategory.put(CATEGORY_MF, 0);
			mapCategory.put(CATEGORY_BP, 0);

			for (int i = 0; i < modelLength; i++) {
				String key = model.get(i).get(column);

				if ((key == null) || (key.length() == 0)) {
					continue;
				}

				String tokens[] = key.trim().split(";");

				for (String token : tokens) {
					token = token.trim();
					if (token.length() > 0) {
						// With a level, each token's level is looked up through GoLevel.getLevel,
						// and only tokens at exactly that level are counted.
						if (level > 0) {
							try {
								int termLevel;
								termLevel = goLevel.getLevel(token);
								if (level == termLevel) {
									if (token.indexOf(CC) == 0) {
										Integer value = mapCategory.get(CATEGORY_CC);
										value++;
										mapCategory.put(CATEGORY_CC, value);
									} else if (token.indexOf(MF) == 0) {
										Integer value = mapCategory.get(CATEGORY_MF);
										value++;
										mapCategory.put(CATEGORY_MF, value);
									} else if (token.indexOf(BP) == 0) {
										Integer value = mapCategory.get(CATEGORY_BP);
										value++;
										mapCategory.put(CATEGORY_BP, value);
									}
								}
							} catch (GoLevel.GoLevelConnectionNotStarted e) {
								e.printStackTrace();
							}
						} else if (token.indexOf(CC) == 0) {
							Integer value = mapCategory.get(CATEGORY_CC);
							value++;
							mapCategory.put(CATEGORY_CC, value);
						} else if (token.indexOf(MF) == 0) {
							Integer value = mapCategory.get(CATEGORY_MF);
							value++;
							mapCategory.put(CATEGORY_MF, value);
						} else if (token.indexOf(BP) == 0) {
							Integer value = mapCategory.get(CATEGORY_BP);
							value++;
							mapCategory.put(CATEGORY_BP, value);
						}
					}
				}

				monitor.worked(1);

				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
			dataset.setValue("Cellular Component", mapCategory.get(CATEGORY_CC));
			dataset.setValue("Molecular Function", mapCategory.get(CATEGORY_MF));
			dataset.setValue("Biological Process", mapCategory.get(CATEGORY_BP));

			return dataset;
		} finally {
			goLevel.closeConnection();
			monitor.done();
		}
	}

	/**
	 * Level 0 counts every tagged token. The result is one category dataset with a single row, "GO
	 * domains".
	 */
	public CategoryDataset generateGoTotalBarDataset(List<List<String>> model, int column, IProgressMonitor monitor) throws InterruptedException,
			ClassNotFoundException, SQLException {
		return generateGoTotalBarDataset(model, column, 0, monitor);
	}

	/**
	 * Has the same counting as the total pie method, but the three totals become columns of one
	 * bar row. The connection is closed and the monitor is ended in the finally block.
	 */
	private CategoryDataset generateGoTotalBarDataset(List<List<String>> model, int column, int level, IProgressMonitor monitor) throws InterruptedException,
			ClassNotFoundException, SQLException {
		GoLevel goLevel = new GoLevel();

		try {

			DefaultCategoryDataset dataset;

			int modelLength;

			Map<String, Integer> mapCategories;

			String CC = "[C]";
			String MF = "[F]";
			String BP = "[P]";

			goLevel.initConnection();

			dataset = new DefaultCategoryDataset();

			mapCategories = new HashMap<String, Integer>();

			modelLength = model.size();

			monitor.beginTask("GO overall bar dataset", modelLength);

			mapCategories.put(CATEGORY_CC, 0);
			mapCategories.put(CATEGORY_MF, 0);
			mapCategories.put(CATEGORY_BP, 0);

			for (int i = 0; i < modelLength; i++) {
				String key = model.get(i).get(column);

				if ((key == null) || (key.length() == 0)) {
					continue;
				}

				String tokens[] = key.trim().split(";");

				for (String token : tokens) {
					token = token.trim();
					if (token.length() > 0) {
						if (level > 0) {
							try {
								int termLevel;
								termLevel = goLevel.getLevel(token);
								if (level == termLevel) {
									if (token.indexOf(CC) == 0) {
										Integer value = mapCategories.get(CATEGORY_CC);
										value++;
										mapCategories.put(CATEGORY_CC, value);
									} else if (token.indexOf(MF) == 0) {
										Integer value = mapCategories.get(CATEGORY_MF);
										value++;
										mapCategories.put(CATEGORY_MF, value);
									} else if (token.indexOf(BP) == 0) {
										Integer value = mapCategories.get(CATEGORY_BP);
										value++;
										mapCategories.put(CATEGORY_BP, value);
									}
								}
							} catch (GoLevel.GoLevelConnectionNotStarted e) {
								e.printStackTrace();
							}
						} else if (token.indexOf(CC) == 0) {
							Integer value = mapCategories.get(CATEGORY_CC);
							value++;
							mapCategories.put(CATEGORY_CC, value);
						} else if (token.indexOf(MF) == 0) {
							Integer value = mapCategories.get(CATEGORY_MF);
							value++;
							mapCategories.put(CATEGORY_MF, value);
						} else if (token.indexOf(BP) == 0) {
							Integer value = mapCategories.get(CATEGORY_BP);
							value++;
							mapCategories.put(CATEGORY_BP, value);
						}
					}
				}

				monitor.worked(1);

				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

			dataset.addValue(mapCategories.get(CATEGORY_CC), "GO domains", "Cellular Component");
			dataset.addValue(mapCategories.get(CATEGORY_MF), "GO domains", "Molecular Function");
			dataset.addValue(mapCategories.get(CATEGORY_BP), "GO domains", "Biological Process");

			return dataset;
		} finally {
			goLevel.closeConnection();
			monitor.done();
		}
	}

	/**
	 * Generates GO bar datasets for Molecular Function, Cellular Component, Biological Process
	 * 
	 * @param model
	 *            CSV model
	 * @param column
	 *            index of GO column
	 * @param maxCategories
	 *            Maximum categories to count - others considered above that limit
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param monitor
	 *            Progress monitor
	 * @return Bar datasets for MF, CC and BP
	 * @throws NullPointerException
	 * @throws IndexOutOfBoundsException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public CategoryDataset[] generateGoBarDataset(List<List<String>> model, int column, int maxCategories, int minPercent, IProgressMonitor monitor)
			throws NullPointerException, IndexOutOfBoundsException, ClassNotFoundException, SQLException {
		// Level 0 means no level filter. The delegate returns MF, CC and BP in slots 0, 1 and 2.
		return generateGoBarDataset(model, column, maxCategories, minPercent, 0, monitor);
	}

	/**
	 * Generates GO bar datasets for Molecular Function, Cellular Component, Biological Process
	 * 
	 * @param model
	 *            CSV model
	 * @param column
	 *            index of GO column
	 * @param maxCategories
	 *            Maximum categories to count - others considered above that limit
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param level
	 *            GO level to filter by
	 * @param monitor
	 *            Progress monitor
	 * @return Bar datasets for MF, CC and BP
	 * @throws NullPointerException
	 * @throws IndexOutOfBoundsException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	private CategoryDataset[] generateGoBarDataset(List<List<String>> model, int column, int maxCategories, int minPercent, int level, IProgressMonitor monitor)
			throws NullPointerException, IndexOutOfBoundsException, ClassNotFoundException, SQLException {

		// Has the same counting and top-N rule as the pie variant, but each domain's dataset uses
		// the domain key as its row key. Unlike the pie variant, the row loop never checks for
		// cancellation, and monitor.done() is not in a finally block.
		DefaultCategoryDataset[] dataset;

		Map<String, Integer> mapCC;
		Map<String, Integer> mapMF;
		Map<String, Integer> mapBP;

		List<String> sortedKeysCC;
		List<String> sortedKeysMF;
		List<String> sortedKeysBP;

		int countCategoriesCC;
		int countCategoriesMF;
		int countCategoriesBP;

		int countItemsCC;
		int countItemsMF;
		int countItemsBP;

		int countOthersCC;
		int countOthersMF;
		int countOthersBP;

		int minItemsCC;
		int minItemsMF;
		int minItemsBP;

		int modelLength;

		// This label is the column key for the folded bar in each domain's dataset.
		String catOthers = "Others";

		dataset = new DefaultCategoryDataset[3];

		mapCC = new HashMap<String, Integer>();
		mapMF = new HashMap<String, Integer>();
		mapBP = new HashMap<String, Integer>();

		modelLength = model.size();

		dataset[0] = new DefaultCategoryDataset();
		dataset[1] = new DefaultCategoryDataset();
		dataset[2] = new DefaultCategoryDataset();

		if (model == null) {
			throw new NullPointerException("Model is null");
		}

		// The budget is one tick per row plus one per domain, plus one more when a level is given.
		int taskLength = model.size() + 3;

		if (level > 0) {
			taskLength++;
		}

		monitor.beginTask("Category statistics", taskLength);
		monitor.subTask("Reading column data");

		for (int i = 0; i < modelLength; i++) {
			String key = model.get(i).get(column);

			if ((key == null) || (key.length() == 0)) {
				continue;
			}

			String tokens[] = key.trim().split(";");
			StringBuilder builder = new StringBuilder();
			for (String token : tokens) {
				token = token.trim();
				// Reseteo el builder para cada término.
				builder = new StringBuilder();

				Matcher matcherCC = patternCC.matcher(token);
				Matcher matcherMF = patternMF.matcher(token);
				Matcher matcherBP = patternBP.matcher(token);

				// As in the pie variant, the tag is dropped and keys take the form "GO:" followed
				// by the digits and an optional name, so both datasets group terms the same way.
				if (matcherCC.matches()) {
					builder.append("GO:");
					builder.append(matcherCC.group(3));
					if ((matcherCC.group(5) != null) && (matcherCC.group(5).length() > 0) && (!"null".equals(matcherCC.group(5)))) {
						builder.append(" " + matcherCC.group(5));
					}
					String t = builder.toString();

					if (mapCC.containsKey(t)) {
						Integer value = mapCC.get(t);
						value++;
						mapCC.put(t, value);
					} else {
						mapCC.put(t, 1);
					}
				}

				if (matcherMF.matches()) {
					builder.append("GO:");
					builder.append(matcherMF.group(3));
					if ((matcherMF.group(5) != null) && (matcherMF.group(5).length() > 0) && (!"null".equals(matcherMF.group(5)))) {
						builder.append(" " + matcherMF.group(5));
					}
					String t = builder.toString();

					if (mapMF.containsKey(t)) {
						Integer value = mapMF.get(t);
						value++;
						mapMF.put(t, value);
					} else {
						mapMF.put(t, 1);
					}
				}

				if (matcherBP.matches()) {
					builder.append("GO:");
					builder.append(matcherBP.group(3));
					if ((matcherBP.group(5) != null) && (matcherBP.group(5).length() > 0) && (!"null".equals(matcherBP.group(5)))) {
						builder.append(" " + matcherBP.group(5));
					}
					String t = builder.toString();

					if (mapBP.containsKey(t)) {
						Integer value = mapBP.get(t);
						value++;
						mapBP.put(t, value);
					} else {
						mapBP.put(t, 1);
					}
				}
			}
			// Unlike the pie variant, empty rows still skip the tick, and no cancel check follows
			// it.
			monitor.worked(1);
		}

		if (level > 0 && level < 16) {
			monitor.subTask("Filtering by level");

			GoLevel goLevel = new GoLevel();
			// A connection failure leaves any map not yet replaced unfiltered.
			goLevel.initConnection();
			try {
				mapMF = goLevel.filterByLevel(mapMF, level);
				mapBP = goLevel.filterByLevel(mapBP, level);
				mapCC = goLevel.filterByLevel(mapCC, level);
			} catch (GoLevel.GoLevelConnectionNotStarted e) {

			}
			goLevel.closeConnection();
			monitor.worked(1);
		}

		monitor.subTask("Generating Mollecular Function dataset");

		sortedKeysMF = sortByValue(mapMF);
		countCategoriesMF = mapMF.size();

		countItemsMF = 0;
		minItemsMF = 0;
		countOthersMF = 0;

		for (int i = 0; i < sortedKeysMF.size(); i++) {
			countItemsMF += mapMF.get(sortedKeysMF.get(i));
		}

		minItemsMF = countItemsMF * minPercent / 100;

		if (countCategoriesMF > maxCategories) {
			for (int i = countCategoriesMF - 1; i > (countCategoriesMF - maxCategories); i--) {
				if (mapMF.get(sortedKeysMF.get(i)) >= minItemsMF) {
					// CATEGORY_MF is the row key and the term key is the column key, so each term
					// is one bar in a single series.
					dataset[0].addValue(mapMF.get(sortedKeysMF.get(i)), CATEGORY_MF, (Comparable<?>) sortedKeysMF.get(i));
				} else {
					countOthersMF += mapMF.get(sortedKeysMF.get(i));
				}
			}
			// Add everything meant to be 'others'
			for (int i = countCategoriesMF - maxCategories; i >= 0; i--) {
				countOthersMF += mapMF.get(sortedKeysMF.get(i));
			}
			dataset[0].addValue(countOthersMF, CATEGORY_MF, catOthers);
		} else {
			for (int i = countCategoriesMF - 1; i >= 0; i--) {
				dataset[0].addValue(mapMF.get(sortedKeysMF.get(i)), CATEGORY_MF, (Comparable<?>) sortedKeysMF.get(i));
			}
		}

		monitor.worked(1);

		monitor.subTask("Generating Cellular Component dataset");

		sortedKeysCC = sortByValue(mapCC);
		countCategoriesCC = mapCC.size();

		countItemsCC = 0;
		minItemsCC = 0;
		countOthersCC = 0;

		for (int i = 0; i < sortedKeysCC.size(); i++) {
			countItemsCC += mapCC.get(sortedKeysCC.get(i));
		}

		minItemsCC = countItemsCC * minPercent / 100;

		if (countCategoriesCC > maxCategories) {
			for (int i = countCategoriesCC - 1; i > (countCategoriesCC - maxCategories); i--) {
				if (mapCC.get(sortedKeysCC.get(i)) >= minItemsCC) {
					// Cellular Component bars go into dataset[1] under row key CATEGORY_CC.
					dataset[1].addValue(mapCC.get(sortedKeysCC.get(i)), CATEGORY_CC, (Comparable<?>) sortedKeysCC.get(i));
				} else {
					countOthersCC += mapCC.get(sortedKeysCC.get(i));
				}
			}
			// Add everything meant to be 'others'

			for (int i = countCategoriesCC - maxCategories; i >= 0; i--) {
				countOthersCC += mapCC.get(sortedKeysCC.get(i));
			}
			dataset[1].addValue(countOthersCC, CATEGORY_CC, catOthers);
		} else {
			for (int i = countCategoriesCC - 1; i >= 0; i--) {
				dataset[1].addValue(mapCC.get(sortedKeysCC.get(i)), CATEGORY_CC, (Comparable<?>) sortedKeysCC.get(i));
			}
		}

		monitor.worked(1);

		monitor.subTask("Generating Biological Process dataset");
		sortedKeysBP = sortByValue(mapBP);
		countCategoriesBP = mapBP.size();

		countItemsBP = 0;
		minItemsBP = 0;
		countOthersBP = 0;

		for (int i = 0; i < sortedKeysBP.size(); i++) {
			countItemsBP += mapBP.get(sortedKeysBP.get(i));
		}

		minItemsBP = countItemsBP * minPercent / 100;

		if (countCategoriesBP > maxCategories) {
			for (int i = countCategoriesBP - 1; i > (countCategoriesBP - maxCategories); i--) {
				if (mapBP.get(sortedKeysBP.get(i)) >= minItemsBP) {
					// Biological Process bars go into dataset[2] under row key CATEGORY_BP.
					dataset[2].addValue(mapBP.get(sortedKeysBP.get(i)), CATEGORY_BP, (Comparable<?>) sortedKeysBP.get(i));
				} else {
					countOthersBP += mapBP.get(sortedKeysBP.get(i));
				}
			}
			// Add everything meant to be 'others'
			for (int i = countCategoriesBP - maxCategories; i >= 0; i--) {
				countOthersBP += mapBP.get(sortedKeysBP.get(i));
			}
			dataset[2].addValue(countOthersBP, CATEGORY_BP, catOthers);
		} else {
			for (int i = countCategoriesBP - 1; i >= 0; i--) {
				dataset[2].addValue(mapBP.get(sortedKeysBP.get(i)), CATEGORY_BP, (Comparable<?>) (sortedKeysBP.get(i)));
			}
		}

		monitor.worked(1);

		monitor.done();

		return dataset;
	}

	/**
	 * Generates category dataset with EC statistics
	 * 
	 * @param model
	 *            CSV model
	 * @param column
	 *            Index of EC column
	 * @param maxCategories
	 *            Maximum categories to show
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param monitor
	 *            Progress monitor
	 * @return Categories dataset
	 * @throws PatternSyntaxException
	 * @throws NullPointerException
	 * @throws IndexOutOfBoundsException
	 * @throws InterruptedException
	 */
	public CategoryDataset generateECBarDataset(List<List<String>> model, int column, int maxCategories, int minPercent, IProgressMonitor monitor)
			throws PatternSyntaxException, NullPointerException, IndexOutOfBoundsException, InterruptedException {

		// Counts each ";"-separated token that matches the EC pattern and builds one "EC" bar row
		// with the top-N and Others rule. Tokens that do not match are ignored. A null monitor is
		// allowed.
		int modelLength = model.size();

		DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();
		Map<String, Integer> map = new HashMap<String, Integer>();
		List<String> sortedKeys;
		Integer value;
		int countCategories;
		int countItems = 0;
		int minItems = 0;
		int countOthers = 0;

		String ecPattern = "^EC:(\\d+\\.){3}(\\d+)?$";
		Pattern pattern = Pattern.compile(ecPattern);
		Matcher matcher;

		if (model == null) {
			throw new NullPointerException();
		}

		if (monitor != null) {
			monitor.beginTask("EC statistics", modelLength + 1);
		}

		// Count every EC code found in the column
		if (monitor != null) {
			monitor.subTask("Reading data column");
		}
		for (int i = 0; i < modelLength; i++) {

			// The cell is trimmed before the null check, so the null branch below cannot be
			// reached through this call.
			String key = model.get(i).get(column).trim();
			if ((key == null) || (key.length() == 0)) {
				continue;
			}
			String tokens[] = key.split(";");

			for (String token : tokens) {
				token = token.trim();
				matcher = pattern.matcher(token);
				if (token.length() > 0 && matcher.matches()) {
					if (map.containsKey(token)) {
						value = map.get(token);
						value++;
						map.put(token, value);
					} else {
						map.put(token, 1);
					}
				}
			}
			if (monitor != null) {
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

		}

		if (monitor != null) {
			monitor.subTask("Sorting by categories");
		}
		// The map holds only matching codes, so the total used by minPercent counts EC codes, not
		// rows.
		sortedKeys = sortByValue(map);
		countCategories = map.size();
		for (int i = 0; i < sortedKeys.size(); i++) {
			countItems += map.get(sortedKeys.get(i));
		}

		minItems = countItems * minPercent / 100;
		if (countCategories > maxCategories) {
			for (int i = countCategories - 1; i > (countCategories - maxCategories); i--) {
				if (map.get(sortedKeys.get(i)) >= minItems) {
					categoryDataset.addValue(map.get(sortedKeys.get(i)), "EC", (Comparable<?>) sortedKeys.get(i));
				} else {
					countOthers += map.get(sortedKeys.get(i));
				}
			}
			// Add everything meant to be 'others'
			for (int i = countCategories - maxCategories; i >= 0; i--) {
				countOthers += map.get(sortedKeys.get(i));
			}
			categoryDataset.addValue(countOthers, "EC", "Others");
		} else {
			for (int i = countCategories - 1; i >= 0; i--) {
				categoryDataset.addValue(map.get(sortedKeys.get(i)), "EC", (Comparable<?>) sortedKeys.get(i));
			}
		}

		if (monitor != null) {
			monitor.done();
		}

		return categoryDataset;
	}

	/**
	 * Generates pie datasets for categories by its matching regex
	 * 
	 * @param model
	 *            CSV model
	 * @param column
	 *            Column index
	 * @param maxCategories
	 *            Maximum categories to show
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param monitor
	 *            Progress monitor
	 * @return Pie datasets
	 * @throws PatternSyntaxException
	 * @throws InterruptedException
	 */
	public PieDataset generateECPieDataset(List<List<String>> model, int column, int maxCategories, int minPercent, IProgressMonitor monitor)
			throws PatternSyntaxException, InterruptedException {
		// Has the same counting as the EC bar dataset, with the results put into pie slices. The
		// model is not checked for null here, so a null model fails at model.size().
		DefaultPieDataset dataset = new DefaultPieDataset();
		int modelLength = model.size();

		Map<String, Integer> map = new HashMap<String, Integer>();
		List<String> sortedKeys;
		Integer value;
		int countCategories;
		int countItems = 0;
		int minItems = 0;
		int countOthers = 0;

		String ecPattern = "^EC:(\\d+\\.){3}(\\d+)?$";
		Pattern pattern = Pattern.compile(ecPattern);
		Matcher matcher;

		if (monitor != null) {
			monitor.beginTask("EC statistics", modelLength + 1);
		}

		// Count every EC code found in the column
		if (monitor != null) {
			monitor.subTask("Reading data column");
		}

		for (int i = 0; i < modelLength; i++) {
			String key = model.get(i).get(column).trim();
			if ((key == null) || (key.length() == 0)) {
				continue;
			}
			String tokens[] = key.split(";");

			for (String token : tokens) {
				token = token.trim();
				matcher = pattern.matcher(token);
				// Only tokens that fully match the EC pattern are counted.
				if (token.length() > 0 && matcher.matches()) {
					if (map.containsKey(token)) {
						value = map.get(token);
						value++;
						map.put(token, value);
					} else {
						map.put(token, 1);
					}
				}
			}
			if (monitor != null) {
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		}

		if (monitor != null) {
			monitor.subTask("Sorting by categories");
		}
		sortedKeys = sortByValue(map);
		countCategories = map.size();

		for (int i = 0; i < sortedKeys.size(); i++) {
			countItems += map.get(sortedKeys.get(i));
		}

		minItems = countItems * minPercent / 100;

		// Slices are added from the largest count down, and a final "Others" slice holds
		// everything folded.
		if (countCategories > maxCategories) {
			for (int i = countCategories - 1; i > (countCategories - maxCategories); i--) {
				if (map.get(sortedKeys.get(i)) >= minItems) {
					dataset.setValue((Comparable<?>) sortedKeys.get(i), map.get(sortedKeys.get(i)));
				} else {
					countOthers += map.get(sortedKeys.get(i));
				}
			}
			// Add everything meant to be 'others'
			for (int i = countCategories - maxCategories; i >= 0; i--) {
				countOthers += map.get(sortedKeys.get(i));
			}
			dataset.setValue("Others", countOthers);
		} else {
			for (int i = countCategories - 1; i >= 0; i--) {
				dataset.setValue((Comparable<?>) sortedKeys.get(i), map.get(sortedKeys.get(i)));
			}
		}
		if (monitor != null) {
			monitor.done();
		}
		return dataset;
	}

	/**
	 * Generates category dataset with InterPro statistics
	 * 
	 * @param model
	 *            CSV model
	 * @param column
	 *            Index of interproscan column
	 * @param maxCategories
	 *            Maximum categories to show
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param monitor
	 *            Progress monitor
	 * @return Categories dataset
	 * @throws Exception
	 */
	public CategoryDataset generateInterproBarDataset(List<List<String>> model, int column, int maxCategories, int minPercent, IProgressMonitor monitor)
			throws Exception {

		// Counts every non-blank ";"-separated token with no pattern check, and builds one
		// "InterPro" bar row. A null model fails at model.size() before the explicit check, so the
		// wrapping Exception is not reached.
		int modelLength = model.size();

		DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();
		Map<String, Integer> map = new HashMap<String, Integer>();
		List<String> sortedKeys;
		Integer value;
		int countCategories;
		int countItems = 0;
		int minItems = 0;
		int countOthers = 0;

		if (model == null) {
			throw new Exception("Model is null", new NullPointerException());
		}

		if (monitor != null) {
			monitor.beginTask("InterPro statistics", modelLength);
		}

		// Reading data column
		if (monitor != null) {
			monitor.subTask("Reading data column");
		}
		for (int i = 0; i < modelLength; i++) {
			String key = model.get(i).get(column).trim();
			if ((key == null) || (key.length() == 0)) {
				continue;
			}
			String tokens[] = key.split(";");

			for (String token : tokens) {
				token = token.trim();
				// The key is the trimmed token, so " IPR1" and "IPR1" count as the same category.
				if (token.length() > 0) {
					if (map.containsKey(token)) {
						value = map.get(token);
						value++;
						map.put(token, value);
					} else {
						map.put(token, 1);
					}
				}
			}
			if (monitor != null) {
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		}

		if (monitor != null) {
			monitor.subTask("Sorting categories");
		}
		sortedKeys = sortByValue(map);
		countCategories = map.size();
		
		for (int i = 0; i < sortedKeys.size(); i++) {
			countItems += map.get(sortedKeys.get(i));
		}
		// The threshold is a share of all tokens counted, not of rows.
		minItems = countItems * minPercent / 100;
		if (countCategories > maxCategories) {
			for (int i = countCategories - 1; i > (countCategories - maxCategories); i--) {
				if (map.get(sortedKeys.get(i)) >= minItems) {
					categoryDataset.addValue(map.get(sortedKeys.get(i)), "InterPro", (Comparable<?>) sortedKeys.get(i));
				} else {
					countOthers += map.get(sortedKeys.get(i));
				}
			}
			// Add everything meant to be 'others'
			for (int i = countCategories - maxCategories; i >= 0; i--) {
				countOthers += map.get(sortedKeys.get(i));
			}
			categoryDataset.addValue(countOthers, "InterPro", "Others");
		} else {
			for (int i = countCategories - 1; i >= 0; i--) {
				categoryDataset.addValue(map.get(sortedKeys.get(i)), "InterPro", (Comparable<?>) sortedKeys.get(i));
			}
		}

		if (monitor != null) {
			monitor.done();
		}

		return categoryDataset;
	}

	/**
	 * Generates pie dataset with InterPro statistics
	 * 
	 * @param model
	 *            CSV model
	 * @param column
	 *            Column index
	 * @param maxCategories
	 *            Maximum categories to show
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param monitor
	 *            Progress monitor
	 * @return Interpro pie datasets
	 */
	public PieDataset generateInterproPieDataset(List<List<String>> model, int column, int maxCategories, int minPercent, IProgressMonitor monitor)
			throws NullPointerException, PatternSyntaxException, IndexOutOfBoundsException, InterruptedException {

		// Has the same token counting as the InterPro bar dataset, with the results put into pie
		// slices.
		DefaultPieDataset dataset = new DefaultPieDataset();
		int modelLength = model.size();

		Map<String, Integer> map = new HashMap<String, Integer>();
		List<String> sortedKeys;
		Integer value;
		int countCategories;
		int countItems = 0;
		int minItems = 0;
		int countOthers = 0;

		if (model == null) {
			throw new NullPointerException("Model is null");
		}

		if (monitor != null) {
			monitor.beginTask("InterPro statistics", modelLength);
		}

		// Reading data column
		if (monitor != null) {
			monitor.subTask("Reading data column");
		}
		for (int i = 0; i < modelLength; i++) {
			String key = model.get(i).get(column).trim();
			if ((key == null) || (key.length() == 0)) {
				continue;
			}
			String tokens[] = key.split(";");

			for (String token : tokens) {
				token = token.trim();
				if (token.length() > 0) {
					if (map.containsKey(token)) {
						value = map.get(token);
						value++;
						map.put(token, value);
					} else {
						map.put(token, 1);
					}
				}
			}
			if (monitor != null) {
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		}

		if (monitor != null) {
			monitor.subTask("Sorting by categories");
		}
		sortedKeys = sortByValue(map);
		countCategories = map.size();

		for (int i = 0; i < sortedKeys.size(); i++) {
			countItems += map.get(sortedKeys.get(i));
		}

		minItems = countItems * minPercent / 100;
		// Applies the same top-N and Others rule as the bar variant.
		if (countCategories > maxCategories) {
			for (int i = countCategories - 1; i > (countCategories - maxCategories); i--) {
				if (map.get(sortedKeys.get(i)) >= minItems) {
					dataset.setValue((Comparable<?>) sortedKeys.get(i), map.get(sortedKeys.get(i)));
				} else {
					countOthers += map.get(sortedKeys.get(i));
				}
			}
			// Add everything meant to be 'others'
			for (int i = countCategories - maxCategories; i >= 0; i--) {
				countOthers += map.get(sortedKeys.get(i));
			}
			dataset.setValue("Others", countOthers);
		} else {
			for (int i = countCategories - 1; i >= 0; i--) {
				dataset.setValue((Comparable<?>) sortedKeys.get(i), map.get(sortedKeys.get(i)));
			}
		}
		if (monitor != null) {
			monitor.done();
		}
		return dataset;
	}

	/**
	 * Generates pie dataset for the specified column in the model
	 * 
	 * @param model
	 *            CSV model
	 * @param column
	 *            Column index
	 * @param maxCategories
	 *            Maximum categories to show
	 * @param minPercent
	 *            Minimum percentage to the category not to be considered 'others' category
	 * @param monitor
	 *            Progress monitor
	 * @return Pie datasets
	 */
	public PieDataset generatePieDataset(List<List<String>> model, int column, int maxCategories, int minPercent, IProgressMonitor monitor)
			throws InterruptedException, IndexOutOfBoundsException {

		// Counts whole, unsplit and untrimmed cell values into pie slices, as
		// generateCategoryDataset does for bars. A null monitor is allowed, and a null model fails
		// at model.size().
		DefaultPieDataset dataset = new DefaultPieDataset();
		int modelLength = model.size();

		Map<String, Integer> map = new HashMap<String, Integer>();
		List<String> sortedKeys;
		Integer value;
		int countCategories;
		int countItems = 0;
		int minItems = 0;
		int countOthers = 0;

		if (monitor != null) {
			monitor.beginTask("Category statistics", modelLength);
		}
		if (monitor != null) {
			monitor.subTask("Reading data column");
		}
		for (int i = 0; i < modelLength; i++) {
			String key = model.get(i).get(column);
			// Empty cells skip the progress tick and the cancel check.
			if ((key == null) || (key.length() == 0)) {
				continue;
			}
			if (map.containsKey(key)) {
				value = map.get(key);
				value++;
				map.put(key, value);
			} else {
				map.put(key, 1);
			}

			if (monitor != null) {
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

		}
		if (monitor != null) {
			monitor.subTask("Sorting categories");
		}
		sortedKeys = sortByValue(map);
		countCategories = map.size();
		for (int i = 0; i < sortedKeys.size(); i++) {
			countItems += map.get(sortedKeys.get(i));
		}

		minItems = countItems * minPercent / 100;
		// Applies the same top-N and Others rule as generateCategoryDataset.
		if (countCategories > maxCategories) {
			for (int i = countCategories - 1; i > (countCategories - maxCategories); i--) {
				if (map.get(sortedKeys.get(i)) >= minItems) {
					dataset.setValue((Comparable<?>) sortedKeys.get(i), map.get(sortedKeys.get(i)));
				} else {
					countOthers += map.get(sortedKeys.get(i));
				}
			}

			// Add everything meant to be 'others'
			for (int i = countCategories - maxCategories; i >= 0; i--) {
				countOthers += map.get(sortedKeys.get(i));
			}
			dataset.setValue("Others", countOthers);
		} else {
			for (int i = countCategories - 1; i >= 0; i--) {
				dataset.setValue((Comparable<?>) sortedKeys.get(i), map.get(sortedKeys.get(i)));
			}
		}

		if (monitor != null) {
			monitor.done();
		}
		return dataset;
	}

	/**
	 * Builds a GOGraphModel for one domain from the table and, for each depth from 1 to
	 * maximumDepth, sums the sequence counts of terms that pass both thresholds. Depth 0 is left
	 * out. The monitor must not be null, and it is handed to the graph build as well.
	 */
	public CategoryDataset generateGODepthDataset(List<List<String>> model, int columnIndex, GOTerm.GODomain termType, int minSequences, double alpha,
			double nodeScoreThreshold, int maximumDepth, IProgressMonitor monitor) throws NullPointerException, IndexOutOfBoundsException,
			InterruptedException {

		if (model == null) {
			throw new NullPointerException("Model is null");
		}

		int modelLength = model.size();

		DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();

		// Map<Depth,Set<Terms>>
		Map<Integer, Set<GOTerm>> filteredDepthToTermsMap = new HashMap<Integer, Set<GOTerm>>();
		Map<Integer, Integer> filteredDepthToSequenceCountMap = new HashMap<Integer, Integer>();

		// The budget of two ticks per row plus nine is shared with GOGraphModel.buildGraphModel,
		// which receives the same monitor.
		monitor.beginTask("GO depth statistics", (modelLength * 2) + 9);

		monitor.subTask("Building " + termType.getPrettyName() + " graph");

		GOGraphModel graphModel = new GOGraphModel(model, columnIndex, termType, alpha);
		graphModel.buildGraphModel(monitor);

		monitor.subTask("Filtering terms ");

		// Pre-filling every depth from 0 to maximumDepth makes the later get calls return a value
		// for any depth in that range.
		for (int i = 0; i <= maximumDepth; i++) {
			filteredDepthToTermsMap.put(i, new HashSet<GOTerm>());
			filteredDepthToSequenceCountMap.put(i, 0);
		}

		for (GOTerm term : graphModel.getCsvTerms()) {
			// A term is kept only when its depth is between 1 and maximumDepth and it meets both
			// minSequences and nodeScoreThreshold.
			if (term.getDepth() > 0 && term.getDepth() <= maximumDepth) {
				// Filter terms
				if (term.getSequenceCount() >= minSequences && term.getNodeScore() >= nodeScoreThreshold) {
					filteredDepthToTermsMap.get(term.getDepth()).add(term);
					// Add up all term sequences at that depth.
					int sequenceCount = filteredDepthToSequenceCountMap.get(term.getDepth());
					// The value for a depth is a sum over its terms. For example, two kept terms
					// at depth 3 with 40 and 25 sequences give a bar of 65.
					filteredDepthToSequenceCountMap.put(term.getDepth(), sequenceCount + term.getSequenceCount());
				}
			}
		}

		for (int depth : filteredDepthToSequenceCountMap.keySet()) {
			// Depths whose sum is zero get no bar.
			if (filteredDepthToSequenceCountMap.get(depth) > 0) {
				categoryDataset.addValue(filteredDepthToSequenceCountMap.get(depth), "Sequences", Integer.toString(depth));
			}
		}
		monitor.done();

		return categoryDataset;
	}

	/**
	 * Uses the same graph and filtering as generateGODepthDataset but builds pie slices. This
	 * version has no lower depth bound, so depth 0 terms can form a slice labelled "0".
	 */
	public PieDataset generateGODepthPieDataset(List<List<String>> model, int columnIndex, GOTerm.GODomain termType, int minSequences, double alpha,
			double nodeScoreThreshold, int maximumDepth, IProgressMonitor monitor) throws InterruptedException, IndexOutOfBoundsException {

		if (model == null) {
			throw new NullPointerException("Model is null");
		}
		DefaultPieDataset pieDataset = new DefaultPieDataset();
		int modelLength = model.size();

		// Map<Depth,Set<Terms>>
		Map<Integer, Set<GOTerm>> filteredDepthToTermsMap = new HashMap<Integer, Set<GOTerm>>();
		Map<Integer, Integer> filteredDepthToSequenceCountMap = new HashMap<Integer, Integer>();

		monitor.beginTask("GO depth statistics", (modelLength * 2) + 9);

		monitor.subTask("Building " + termType.getPrettyName() + " graph");

		GOGraphModel graphModel = new GOGraphModel(model, columnIndex, termType, alpha);
		graphModel.buildGraphModel(monitor);

		monitor.subTask("Filtering terms ");
		for (int i = 0; i <= maximumDepth; i++) {
			filteredDepthToTermsMap.put(i, new HashSet<GOTerm>());
			filteredDepthToSequenceCountMap.put(i, 0);
		}

		for (GOTerm term : graphModel.getCsvTerms()) {
			// Only the upper bound on depth is checked. A term needs both thresholds to be
			// counted.
			if (term.getDepth() <= maximumDepth) {
				// Filter terms
				if (term.getSequenceCount() >= minSequences && term.getNodeScore() >= nodeScoreThreshold) {
					filteredDepthToTermsMap.get(term.getDepth()).add(term);
					// Add up all term sequences at that depth.
					int sequenceCount = filteredDepthToSequenceCountMap.get(term.getDepth());
					filteredDepthToSequenceCountMap.put(term.getDepth(), sequenceCount + term.getSequenceCount());
					filteredDepthToTermsMap.get(term.getDepth()).add(term);
				}
			}
		}

		for (int depth : filteredDepthToTermsMap.keySet()) {
			if (filteredDepthToTermsMap.get(depth).size() > 0) {
				// The label is the depth itself, as in the bar variant. A depth appears once it
				// has any kept term.
				pieDataset.setValue(Integer.toString(depth), filteredDepthToSequenceCountMap.get(depth));
			}
		}
		monitor.done();
		return pieDataset;
	}

	/**
	 * Builds a GOGraphModel and makes one bar per kept term, with its sequence count, ordered from
	 * largest to smallest. When onlyThisLevel is set, maximumDepth is an exact depth; otherwise it
	 * is an upper bound. Depth 0 is allowed in both cases.
	 */
	public CategoryDataset generateGOTermsDataset(List<List<String>> model, int columnIndex, GOTerm.GODomain termType, int minSequences, double alpha,
			double nodeScoreThreshold, int maximumDepth, boolean onlyThisLevel, IProgressMonitor monitor) throws NullPointerException,
			IndexOutOfBoundsException, InterruptedException {

		if (model == null) {
			throw new NullPointerException("Model is null");
		}

		int modelLength = model.size();

		DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();

		Map<GOTerm, Integer> termToSequencesMap = new HashMap<GOTerm, Integer>();
		Map<GOTerm, Integer> depthToLabelMap = new HashMap<GOTerm, Integer>();

		monitor.beginTask("GO depth statistics", (modelLength * 2) + 9);
		monitor.subTask("Building " + termType.getPrettyName() + " graph");
		GOGraphModel graphModel = new GOGraphModel(model, columnIndex, termType, alpha);
		graphModel.buildGraphModel(monitor);

		monitor.subTask("Filtering terms ");
		if (onlyThisLevel) {
			for (GOTerm term : graphModel.getCsvTerms()) {
				if (term.getDepth() == maximumDepth) {
					// Filter terms
					if (term.getSequenceCount() >= minSequences && term.getNodeScore() >= nodeScoreThreshold) {
						// Each kept term maps to its sequence count. The map is keyed by GOTerm,
						// so it relies on GOTerm's own equality.
						termToSequencesMap.put(term, term.getSequenceCount());
					}
				}
			}
		} else {
			for (GOTerm term : graphModel.getCsvTerms()) {
				if (term.getDepth() <= maximumDepth) {
					// Filter terms
					if (term.getSequenceCount() >= minSequences && term.getNodeScore() >= nodeScoreThreshold) {
						termToSequencesMap.put(term, term.getSequenceCount());
					}
				}
			}
		}
		// The order comes from sortHashMapByValues, largest count first, with ties ordered by
		// GOTerm's natural ordering.
		LinkedHashMap<GOTerm, Integer> listSorted = sortHashMapByValues(termToSequencesMap);
		for (GOTerm k : listSorted.keySet()) {
			// Terms with zero sequences get no bar.
			if (listSorted.get(k) > 0) {
				// Columns are keyed by term name, so a later term with the same name replaces the
				// earlier bar's value instead of adding a new bar.
				categoryDataset.addValue(listSorted.get(k), "Sequences", k.getName());
			}
		}
		monitor.done();

		return categoryDataset;
	}

	/**
	 * Returns a map ordered by value, largest first. Values are sorted descending and keys by
	 * their natural order, then each value is paired with the first remaining key whose count
	 * equals it, and that key is removed. For example, {A:3, B:5, C:3} gives B=5, A=3, C=3. GOTerm
	 * must be Comparable, or the key sort throws a ClassCastException. The nested scan takes time
	 * quadratic in the map size.
	 */
	public LinkedHashMap<GOTerm, Integer> sortHashMapByValues(Map<GOTerm, Integer> passedMap) {
		List<GOTerm> mapKeys = new ArrayList<>(passedMap.keySet());
		List<Integer> mapValues = new ArrayList<>(passedMap.values());

		// Values in descending order
		Collections.sort(mapValues, new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				// Subtraction gives descending order. For example, o1 = 3 and o2 = 5 gives 2, so 5
				// sorts first.
				return o2 - o1;
			}
		});
		Collections.sort(mapKeys);

		LinkedHashMap<GOTerm, Integer> sortedMap = new LinkedHashMap<>();

		Iterator<Integer> valueIt = mapValues.iterator();
		while (valueIt.hasNext()) {
			int val = valueIt.next();
			Iterator<GOTerm> keyIt = mapKeys.iterator();

			while (keyIt.hasNext()) {
				GOTerm key = keyIt.next();
				int comp1 = passedMap.get(key);
				int comp2 = val;

				if (comp1 == comp2) {
					// Removing the matched key stops a second equal value from taking the same key
					// again.
					keyIt.remove();
					sortedMap.put(key, val);
					break;
				}
			}
		}
		return sortedMap;
	}

	/**
	 * Has the same graph build and filters as the bar variant but returns pie slices. Each kept
	 * term is inserted at position 0, so the slice order is the reverse of the order in which
	 * getCsvTerms returns the terms. The monitor must not be null.
	 */
	public PieDataset generateGOTermsPieDataset(List<List<String>> model, int columnIndex, GOTerm.GODomain termType, int minSequences, double alpha,
			double nodeScoreThreshold, int maximumDepth, boolean onlyThisLevel, IProgressMonitor monitor) throws InterruptedException,
			IndexOutOfBoundsException {

		if (model == null) {
			throw new NullPointerException("Model is null");
		}
		DefaultPieDataset pieDataset = new DefaultPieDataset();
		int modelLength = model.size();

		monitor.beginTask("GO depth statistics", (modelLength * 2) + 9);
		monitor.subTask("Building " + termType.getPrettyName() + " graph");
		GOGraphModel graphModel = new GOGraphModel(model, columnIndex, termType, alpha);
		graphModel.buildGraphModel(monitor);

		monitor.subTask("Filtering terms ");
		for (GOTerm term : graphModel.getCsvTerms()) {
			// As in the bar variant, maximumDepth is an exact depth with onlyThisLevel set and an
			// upper bound otherwise.
			if (onlyThisLevel ? term.getDepth() == maximumDepth : term.getDepth() <= maximumDepth) {
				// Filter terms
				if (term.getSequenceCount() >= minSequences && term.getNodeScore() >= nodeScoreThreshold) {
					// The key is the term name and the value is its sequence count.
					pieDataset.insertValue(0, term.getName(), term.getSequenceCount());
				}
			}
		}
		monitor.done();
		return pieDataset;
	}

	/**
	 * Sorts the keys of a map by their values in ascending order
	 * 
	 * @param m
	 *            map to sort
	 * @return Keys sorted by value
	 */
	public static List<String> sortByValue(final Map<String, Integer> m) {
		// Returns the keys ordered by their counts from smallest to largest, which is why every
		// caller walks the list from its end. Keys with equal counts keep the HashMap's iteration
		// order, because the sort is stable. A key whose value is null sorts after keys with
		// values.
		List<String> keys = new ArrayList<String>();
		keys.addAll(m.keySet());
		Collections.sort(keys, new Comparator<Object>() {

			public int compare(Object o1, Object o2) {
				Object v1 = m.get(o1);
				Object v2 = m.get(o2);
				if (v1 == null) {
					return (v2 == null) ? 0 : 1;
				} else if (v1 instanceof Comparable) {
					// Integer values compare numerically. For example, counts 2 and 9 put the
					// first key before the second.
					return ((Comparable<Object>) v1).compareTo(v2);
				} else {
					return 0;
				}
			}
		});

		return keys;
	}

	/**
	 * Sorts keys ascending by their values' natural order. A null value throws a
	 * NullPointerException during the comparison.
	 */
	public static <K, V extends Comparable<V>> List<K> genericsSortByValue(final Map<K, V> m) {
		List<K> keys = new ArrayList<K>();
		keys.addAll(m.keySet());
		Collections.sort(keys, new Comparator<K>() {

			public int compare(K o1, K o2) {
				return m.get(o1).compareTo(m.get(o2));

			}
		});

		return keys;
	}

	/**
	 * The map's values are not consulted. The keys are sorted only by the given comparator, which
	 * must look values up itself, as TermComparator does.
	 */
	public static <K, V> List<K> genericsSortByValue(final Map<K, V> m, final Comparator<K> comparator) {
		List<K> keys = new ArrayList<K>();
		keys.addAll(m.keySet());
		Collections.sort(keys, comparator);

		return keys;
	}

	/**
	 * These patterns are instance fields and are set up when the object is built, so the methods
	 * above can use them despite where they are declared. The domain tag is required and accepts
	 * "[C]" or "C]". Group 2 is "GO:", group 3 the digits, and group 5 the term name.
	 */
	private final Pattern patternCC = Pattern.compile("^(\\[?C\\])\\s*(GO:)?(\\d+)(:\\s*(.+?)\\s*(\\(\\w+\\))?)?$");
	/**
	 * The MF and BP patterns differ from patternCC only in the tag letter. Group 6 matches an
	 * optional trailing word in parentheses, such as "(IEA)", and keeps it out of group 5.
	 */
	private final Pattern patternMF = Pattern.compile("^(\\[?F\\])\\s*(GO:)?(\\d+)(:\\s*(.+?)\\s*(\\(\\w+\\))?)?$");
	private final Pattern patternBP = Pattern.compile("^(\\[?P\\])\\s*(GO:)?(\\d+)(:\\s*(.+?)\\s*(\\(\\w+\\))?)?$");

}
