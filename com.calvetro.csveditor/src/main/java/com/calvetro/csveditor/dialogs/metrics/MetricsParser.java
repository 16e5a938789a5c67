/*
 * Builds a per-key summary of a semicolon-delimited CSV: rows are grouped by the value of one key
 * column, and the values of chosen columns are split on ';' and collected for each key. Each
 * collection is then written as a total and a descending list of value counts. runMetrics parses
 * the file with CSVUtils3 and treats as the GO column the last selected column holding any "GO:"
 * text; that column gets three collections (CC, MF, BP) instead of one. The per-key collection
 * layout and the header built later must follow the same column order. Counting goes through
 * calculateAbsoluteCounts, which sorts by count, and then formatAbsoluteCounts folds the tail into
 * an Other group.
 */
package com.calvetro.csveditor.dialogs.metrics;

import com.calvetro.csvUtils.CSVUtils3;
import com.calvetro.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MetricsParser {
	private static DecimalFormat df = new DecimalFormat("#.##");

	/**
	 * Runs the metrics once on a fixed input and output file, using column 0 as key and column 13
	 * as the only summarised column. Only the 20 most frequent values per list are named; the rest
	 * are grouped into Other.
	 */
	public static void main(String[] args) {

		String pathFileInput = "/media/analyst/vella/dorada_2017/Sparus_aurata_ncRNAs.csv";
		String pathFileOutput = "/media/analyst/vella/dorada_2017/Sparus_aurata_ncRNAs_metrics_seqid_biotype.csv";

		File fileInput = new File(pathFileInput);
		File fileOutput = new File(pathFileOutput);

		int keycolumnOfInterest = 0;
		int[] columnsOfInterest = {13};

		try {
			runMetrics(fileInput, keycolumnOfInterest, columnsOfInterest, 20, fileOutput);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as the full overload with a grouping limit of 0, which lists every value by name and
	 * never writes an Other entry.
	 */
	public static void runMetrics(File fileInput, int keycolumnOfInterest, int[] columnsOfInterest, File fileOutput)
			throws IOException {
		runMetrics(fileInput, keycolumnOfInterest, columnsOfInterest, 0, fileOutput);
	}

	/**
	 * The grouping limit is how many of the most frequent values are named in each counts cell,
	 * and 0 turns grouping off. Column indices are zero-based into each parsed row, and a row
	 * shorter than a selected index contributes nothing for that column.
	 */
	public static void runMetrics(File fileInput, int keyColumnOfInterest, int[] selectedColumns,
			int maxNumberGroupsIntoOthers, File fileOutput) throws IOException {

		CSVUtils3 csvUtils = new CSVUtils3(fileInput, ';', '"');
		csvUtils.parse();
		List<List<String>> listModel = csvUtils.getModel();

		// Stays -1 when no selected column contains GO text; when several do, the loop keeps the
		// last one.
		int columnWithGosIndex = -1;

		for (int columnOfInterest : selectedColumns) {
			if (columnContainsGOs(listModel, columnOfInterest)) {
				columnWithGosIndex = columnOfInterest;
			}
		}

		// TreeMap keeps keys sorted, so output rows come out in ascending key order.
		Map<String, List<List<String>>> mapMetrics = new TreeMap<String, List<List<String>>>();

		List<String> header = null;

		@SuppressWarnings("resource")
		BufferedReader reader = new BufferedReader(new FileReader(fileInput));

		try {
			header = csvUtils.getHeaders();

			for (List<String> row : listModel) {

				// Obtain key field
				String key = keyColumnOfInterest < row.size() ? sanitizeString(row.get(keyColumnOfInterest)) : "";
				// Rows with an empty key, or too short to have the key column, are dropped
				// entirely.
				if (key.isEmpty()) {
					continue;
				}

				// Create the value lists the first time a key is seen
				if (!mapMetrics.containsKey(key)) {
					// One list per plain column and three for the GO column, in CC, MF, BP order;
					// every later row with the same key reuses this layout.
					List<List<String>> listValues = new ArrayList<List<String>>();

					for (int i = 0; i < selectedColumns.length; i++) {
						if (selectedColumns[i] == columnWithGosIndex) {
							listValues.add(new ArrayList<String>());
							listValues.add(new ArrayList<String>());
							listValues.add(new ArrayList<String>());
						} else {
							listValues.add(new ArrayList<String>());
						}
					}

					mapMetrics.put(key, listValues);
				}

				// Parse GO column, recover the descriptions and their correspondent BP, CC or
				// MF
				List<List<String>> listValues = mapMetrics.get(key);

				// The GO column takes three value lists (CC, MF, BP), other columns one
				int listIndex = 0;
				for (int i = 0; i < selectedColumns.length; i++) {
					boolean isGoColumn = selectedColumns[i] == columnWithGosIndex;
					if (selectedColumns[i] < row.size()) {
						String value = row.get(selectedColumns[i]);

						if (!value.isEmpty()) {

							if (isGoColumn) {

								Map<String, List<String>> mapGo = parseGoColumnAsMap(sanitizeString(value));

								// parseGoColumnAsMap puts all three category keys every time, so
								// these lookups find a list even when no entry matched.
								listValues.get(listIndex).addAll(mapGo.get("CC"));
								listValues.get(listIndex + 1).addAll(mapGo.get("MF"));
								listValues.get(listIndex + 2).addAll(mapGo.get("BP"));

							} else {
								listValues.get(listIndex).addAll(divideColumnValue(sanitizeString(value)));
							}

						}

					}
					// listIndex must advance even when the cell is missing or empty, or the next
					// column's values would land in the wrong list. Example: with selected {2, 5}
					// and 5 as the GO column, column 2 fills list 0 and column 5 fills lists 1 to
					// 3.
					listIndex += isGoColumn ? 3 : 1;

				}

			}
		} finally {

			reader.close();

		}

		@SuppressWarnings("resource")
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileOutput));

		try {
			List<String> listHeader = new ArrayList<String>();
			// Headings are stripped of surrounding quotes; the key heading comes first, then two
			// headings per value list in the same order the lists were created.
			listHeader.add(sanitizeString(header.get(keyColumnOfInterest)));

			for (int column : selectedColumns) {

				if (column == columnWithGosIndex) {

					listHeader.add(sanitizeString(header.get(column)) + "_total_CC");
					listHeader.add(sanitizeString(header.get(column)) + "_counts_CC");

					listHeader.add(sanitizeString(header.get(column)) + "_total_MF");
					listHeader.add(sanitizeString(header.get(column)) + "_counts_MF");

					listHeader.add(sanitizeString(header.get(column)) + "_total_BP");
					listHeader.add(sanitizeString(header.get(column)) + "_counts_BP");

				} else {
					listHeader.add(sanitizeString(header.get(column)) + "_total");
					listHeader.add(sanitizeString(header.get(column)) + "_counts");
				}

			}

			// Every field is wrapped in double quotes and joined with ';'; quotes inside values
			// are written as they are.
			writer.append("\"" + StringUtils.join(listHeader, "\";\"") + "\"");
			writer.append("\n");

			for (String key : mapMetrics.keySet()) {

				List<String> listRow = new ArrayList<String>();

				// Append key
				listRow.add(key);

				for (List<String> list : mapMetrics.get(key)) {

					// Each value list becomes two cells: the sum of its counts, which equals the
					// list length, and the formatted counts. Example: [x, y, x] gives 3 and
					// x(2);y(1).
					Map<String, Integer> mapCounts = calculateAbsoluteCounts(list);
					String stringCounts = formatAbsoluteCounts(mapCounts, maxNumberGroupsIntoOthers);

					listRow.add(getOverallCount(mapCounts));
					listRow.add(stringCounts);

				}
				writer.append("\"" + StringUtils.join(listRow, "\";\"") + "\"");
				writer.append("\n");

			}
		} finally {
			writer.close();
		}

		System.out.println("Finished");
	}

	private static List<String> parseGoColumnAsList(String value) {

		List<String> listGos = new ArrayList<String>();

		if (value.isEmpty()) {
			return listGos;
		} else {

			String[] arrayGos = value.split(";");
			for (String go : arrayGos) {
				go = go.trim();
				if (go.isEmpty()) {
					continue;
				} else {
					listGos.add(go);
				}
			}

			return listGos;
		}
	}

	/**
	 * Splits on ';' and drops empty pieces without trimming, so " a" and "a" are counted as
	 * different values.
	 */
	private static List<String> divideColumnValue(String value) {

		List<String> listParts = new ArrayList<String>();

		String[] parts = value.split(";");

		for (String p : parts) {
			if (p.isEmpty()) {
				continue;
			} else {
				listParts.add(p);
			}
		}

		return listParts;
	}

	/**
	 * Sorts each ';'-separated entry by its category tag, checking the CC tags first, then BP,
	 * then MF, so an entry with several tags goes to the first match. Entries with none of these
	 * tags are discarded, and entries are kept untrimmed.
	 */
	private static Map<String, List<String>> parseGoColumnAsMap(String value) {

		Map<String, List<String>> mapGo = new HashMap<String, List<String>>();

		List<String> listCC = new ArrayList<String>();
		List<String> listMF = new ArrayList<String>();
		List<String> listBP = new ArrayList<String>();

		if (value.isEmpty()) {
			// Do nothing
		} else {

			String[] arrayGos = value.split(";");
			for (String go : arrayGos) {
				if (go.contains("[C]") || go.contains("[CC]")) {
					listCC.add(go);
				} else if (go.contains("[P]") || go.contains("[BP]")) {
					listBP.add(go);
				} else if (go.contains("[F]") || go.contains("[MF]")) {
					listMF.add(go);
				}
			}

		}

		mapGo.put("CC", listCC);
		mapGo.put("MF", listMF);
		mapGo.put("BP", listBP);

		return mapGo;
	}

	/**
	 * Returns true when at least one row's cell in that column contains "GO:"; rows too short for
	 * the column are skipped.
	 */
	private static boolean columnContainsGOs(List<List<String>> listModel, int columnIndex) throws IOException {

		int goCounter = 0;

		for (List<String> row : listModel) {
			if (columnIndex >= row.size()) {
				continue;
			} else {
				if (row.get(columnIndex).contains("GO:")) {
					goCounter++;
				}
			}
		}

		if (goCounter > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Removes at most one double quote at the start and one at the end; inner quotes remain.
	 */
	private static String sanitizeString(String stringInput) {

		stringInput = stringInput.replaceAll("^\"", "");
		stringInput = stringInput.replaceAll("\"$", "");

		return stringInput;
	}

	/**
	 * Adds up every count, which equals the number of values the list held.
	 */
	private static String getOverallCount(Map<String, Integer> mapCounts) {
		int sum = 0;

		for (String key : mapCounts.keySet()) {
			sum += mapCounts.get(key);
		}

		return String.valueOf(sum);
	}

	/**
	 * Walks the map in iteration order, which after sortByValue is descending count. The first
	 * maxNumberGroupsIntoOthers entries are named and the rest are summed into Other. Example:
	 * A=5, B=3, C=2, D=1 with limit 2 gives A(5);B(3);Other(3). Other is left out when nothing was
	 * folded.
	 */
	private static String formatAbsoluteCounts(Map<String, Integer> mapCounts, int maxNumberGroupsIntoOthers) {

		List<String> listFormat = new ArrayList<String>();

		int counter = 0;
		int sumOther = 0;

		for (String key : mapCounts.keySet()) {

			if (counter >= maxNumberGroupsIntoOthers && maxNumberGroupsIntoOthers != 0) {
				sumOther += mapCounts.get(key);
			} else {
				listFormat.add(key + "(" + mapCounts.get(key) + ")");
			}

			counter++;

		}

		if (sumOther != 0) {
			listFormat.add("Other(" + sumOther + ")");
		}

		return StringUtils.join(listFormat, ";");
	}

	private static String formatRelativeFrequencies(Map<String, Integer> mapCounts, int maxNumberGroupsIntoOthers) {

		List<String> listFormat = new ArrayList<String>();

		float sumTotal = 0;
		float sumOther = 0;

		for (String key : mapCounts.keySet())
			sumTotal += mapCounts.get(key);

		int counter = 0;

		for (String key : mapCounts.keySet()) {

			if (counter >= maxNumberGroupsIntoOthers && maxNumberGroupsIntoOthers != 0) {
				sumOther += mapCounts.get(key);
			} else {
				float frequency = (float) mapCounts.get(key) / sumTotal;
				String format = df.format(frequency * 100);
				listFormat.add(key + "(" + format + "%)");
			}

			counter++;

		}

		if (sumOther != 0) {
			float frequency = sumOther / sumTotal;
			String format = df.format(frequency * 100);
			listFormat.add("Other(" + format + "%)");
		}

		return StringUtils.join(listFormat, ";");
	}

	/**
	 * Counts occurrences of each distinct value. The stable sort keeps equal counts in HashMap
	 * iteration order, which is not fixed.
	 */
	private static Map<String, Integer> calculateAbsoluteCounts(List<String> listValues) {

		Map<String, Integer> mapCounts = new HashMap<String, Integer>();

		for (String k : listValues) {
			if (!mapCounts.containsKey(k)) {
				mapCounts.put(k, 1);
			} else {
				mapCounts.replace(k, mapCounts.get(k) + 1);
			}
		}

		// Sort map by values
		return sortByValue(mapCounts);

	}

	// Sorting Map of values, descending
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		// Copies the entries into a list and sorts them with the comparison reversed (o2 against
		// o1), giving descending values. The LinkedHashMap keeps that order for callers that
		// iterate the result.
		List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
				return (o2.getValue()).compareTo(o1.getValue());
			}
		});

		Map<K, V> result = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

}
