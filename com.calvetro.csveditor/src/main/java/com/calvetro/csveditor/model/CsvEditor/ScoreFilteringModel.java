package com.calvetro.csveditor.model.CsvEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.graphics.Point;

/**
 * Scores rows and reduces overlapping rows. All numeric cells pass through
 * sanitizeDecimalNumberString before parsing.
 */
public class ScoreFilteringModel {

	/**
	 * Appends a score column to every row, computed as:
	 * score = hspQuery * hspHit * similarity / 10^6 * (1 / eValue) * depth.
	 * Missing or empty values default to 100 (hspQuery, hspHit, similarity)
	 * and 1 (eValue). If eValue = 0 then eValue = 10^-299 (practical
	 * infinitesimal). Column indices are shifted by one when read.
	 * 
	 * @param rowSet
	 * @param hspQueryColumnIndex
	 *            HSP query column index, or -1
	 * @param hspHitColumnIndex
	 *            HSP hit column index, or -1
	 * @param similarityColumnIndex
	 *            similarity column index, or -1
	 * @param eValueColumnIndex
	 *            HSP evalue column index, or -1
	 * @param depthColumnIndex
	 *            not used; depth is always 1
	 */
	public void parseScore(List<List<String>> rowSet,
			int hspQueryColumnIndex, int hspHitColumnIndex,
			int similarityColumnIndex, int eValueColumnIndex,
			int depthColumnIndex) {

		for (List<String> originalCSVLineList : rowSet) {
			double hspQuery = 100;
			double hspHit = 100;
			double similarity = 100;
			double eValue = 1;
			int depth = 1;
			// Every column index is read one position to the right, so index 0 reads the row's
			// second cell.
			int shiftIndex = 1;

			// An index of -1 or a blank cell keeps the default. A cell that is still not numeric
			// after sanitizing makes parseDouble throw NumberFormatException.
			if (hspQueryColumnIndex != -1
					&& !originalCSVLineList.get(hspQueryColumnIndex + shiftIndex).trim().isEmpty()) {
				hspQuery = Double.parseDouble(
						sanitizeDecimalNumberString(
									originalCSVLineList.get(hspQueryColumnIndex + shiftIndex)
						)
				);
			}

			if (hspHitColumnIndex != -1
					&& !originalCSVLineList.get(hspHitColumnIndex + shiftIndex).trim().isEmpty()) {
				hspHit = Double.parseDouble(
						sanitizeDecimalNumberString(
								originalCSVLineList.get(hspHitColumnIndex + shiftIndex)
						)
				);
			}

			if (similarityColumnIndex != -1
					&& !originalCSVLineList.get(similarityColumnIndex + shiftIndex).trim().isEmpty()) {
				similarity = Double
						.parseDouble(
								sanitizeDecimalNumberString(
										originalCSVLineList.get(similarityColumnIndex + shiftIndex)
								)
						);
			}

			if (eValueColumnIndex != -1
					&& !originalCSVLineList.get(eValueColumnIndex + shiftIndex).trim().isEmpty()) {
				eValue = Double.parseDouble(
						sanitizeDecimalNumberString(
								originalCSVLineList.get(eValueColumnIndex + shiftIndex)
						)
				);
			}

			// The score is appended as the row's last cell, so each row list must accept add.
			// Example: 80 * 90 * 50 / 1e6 = 0.36, then * (1 / 1e-5) = 36000.
			originalCSVLineList.add(Double.toString(computeScore(hspQuery,
					hspHit, similarity, eValue, depth)));
		}

	}

	private double computeScore(double hspQuery, double hspHit,
			double similarity, double eValue, int depth) {
		// A zero eValue is replaced so that 1 / eValue gives 1e299 instead of Infinity.
		if (eValue == 0)
			eValue = 1e-299;

		return hspQuery * hspHit * similarity / 1000000 * (1 / eValue) * depth;
	}

	/**
	 * Sort rows ascending by the score column.
	 * 
	 * @param rowSet
	 * @param scoreColumnIndex
	 */
	public void sortByScore(List<List<String>> rowSet, final int scoreColumnIndex) {
		Comparator<List<String>> scoreColumnComparator = new Comparator<List<String>>() {
			@Override
			public int compare(List<String> o1, List<String> o2) {
				int sci = scoreColumnIndex;
				String s1 = o1.get(scoreColumnIndex);
				String s2 = o2.get(scoreColumnIndex);
				
				double o1Score = Double
						.parseDouble(sanitizeDecimalNumberString(o1
								.get(scoreColumnIndex)));
				double o2Score = Double
						.parseDouble(sanitizeDecimalNumberString(o2
								.get(scoreColumnIndex)));

				if (o1Score < o2Score)
					return -1;
				if (o2Score < o1Score)
					return 1;
				return 0;
			}
		};
		// Sorts ascending, so the highest score ends up last. The sort is stable, so rows with
		// equal scores keep their relative order.
		Collections.sort(rowSet, scoreColumnComparator);
	}
 
	/***
	 * Filter overlapping blast rows: rows are sorted by subject start, grouped
	 * while they overlap, and only the highest scoring row of each group is kept.
	 * 
	 * @param rows
	 *            rows containing score, subject from and subject to columns
	 * @param overlapRatio
	 *            not used
	 * @param scoreColumnIndex
	 *            score column index
	 * @param subjectFromColumnIndex
	 *            column index of subject from field in rows String[] arrays
	 * @param subjectToColumnIndex
	 *            column index of subject to field in rows String[] arrays
	 * @return new List<String[]> with the best scoring row of each group of
	 *         overlapping rows
	 */
	public List<String[]> filterOverlap(List<String[]> rows,
			double overlapRatio, final int scoreColumnIndex,
			final int subjectFromColumnIndex, final int subjectToColumnIndex) {
		
		List<String[]> filteredByOverlap = new ArrayList<String[]>();
		
		Comparator<String[]> scoreComparator = new Comparator<String[]>() {
			@Override
			public int compare(String[] o1, String[] o2) {
				double o1Score = Double.parseDouble(sanitizeDecimalNumberString(o1[scoreColumnIndex]));
				double o2Score = Double.parseDouble(sanitizeDecimalNumberString(o2[scoreColumnIndex]));
				if (o1Score < o2Score) 				return -1;
				if (o2Score < o1Score) 				return 1;
				
				return 0;
			}
		};
		
		// This reorders the caller's list in place by subject start. Both subject columns must
		// hold plain integers.
		Collections.sort(rows, new Comparator<String[]>() {
			@Override
			public int compare(String[] o1, String[] o2) {
				int start1 = Integer.parseInt(o1[subjectFromColumnIndex]);
				int start2 = Integer.parseInt(o2[subjectFromColumnIndex]);
				return start1-start2;
			}
		});
		
		List<String[]> groupOverlapping = new ArrayList<String[]>();
		// The list must hold at least one row. An empty list makes get(0) throw
		// IndexOutOfBoundsException.
		groupOverlapping.add(rows.get(0));
		
		if (rows.size() > 1) {
			
			for (int i=1; i<rows.size(); i++) {
				boolean overlaps = false;
				String[] currentRow = rows.get(i);
				int startCurrent = Integer.parseInt(currentRow[subjectFromColumnIndex]);
				int endCurrent = Integer.parseInt(currentRow[subjectToColumnIndex]);
				
				// A row joins the group if it overlaps any member, not just the last one. So
				// [1,10], [8,20] and [18,30] form one group even though the first and third do not
				// overlap.
				for (int j=0; j<groupOverlapping.size() && !overlaps; j++) {
					String[] previousRow = groupOverlapping.get(j);
					
					int startPrevious = Integer.parseInt(previousRow[subjectFromColumnIndex]);
					int endPrevious = Integer.parseInt(previousRow[subjectToColumnIndex]);
					if (overlaps(new Point(startPrevious, endPrevious), new Point(startCurrent, endCurrent))) {
						overlaps = true;
					}
				}
				
				if (overlaps) {
					groupOverlapping.add(currentRow);
				} else {
					// scoreComparator sorts ascending, so the last element is the group's best
					// row. Among equal scores, the row added latest wins.
					Collections.sort(groupOverlapping, scoreComparator);
					filteredByOverlap.add(groupOverlapping.get(groupOverlapping.size()-1));
					groupOverlapping = new ArrayList<String[]>();
					groupOverlapping.add(currentRow);
				}
			}
			
			// The loop only closes a group when a non-overlapping row arrives, so the final group
			// is closed here.
			Collections.sort(groupOverlapping, scoreComparator);
			filteredByOverlap.add(groupOverlapping.get(groupOverlapping.size()-1));
			
		} else {
			filteredByOverlap.add(rows.get(0));
		}
		
		return filteredByOverlap;
	}
	
	/**
	 * Examples: "1,234,567" gives "1234567", "3,5" gives "3.5", "1.234.567" gives "1234567", and
	 * "3.5" stays "3.5". A single comma is read as a decimal point unless a dot follows it, so
	 * "1,234" gives "1.234" and "1,234.5" gives "1234.5".
	 */
	private String sanitizeDecimalNumberString(String insaneDecimalNumberString) {
		List<Integer> commaPositions = new ArrayList<Integer>();
		int commaPosition = -1;
		while ((commaPosition = insaneDecimalNumberString.indexOf(",", commaPosition+1)) != -1) {
			commaPositions.add(commaPosition);
		}
		
		List<Integer> dotPositions = new ArrayList<Integer>();
		int dotPosition = -1;
		while ((dotPosition = insaneDecimalNumberString.indexOf(".", dotPosition + 1)) != -1) {
			dotPositions.add(dotPosition);
		} 

		String saneDecimalNumberString = insaneDecimalNumberString;
		if (commaPositions.size() > 1) {
			// there are many commas: commas should be suppressed
			saneDecimalNumberString = insaneDecimalNumberString.replaceAll(",", "");
		} else if ( commaPositions.size() == 1 ) {
			if (!dotPositions.isEmpty() && commaPositions.get(0) < dotPositions.get(0)) {
				// a dot follows the comma: the comma is a thousands separator and should be suppressed
				saneDecimalNumberString = insaneDecimalNumberString.replace(",", "");
			} else {
				// there is a comma: any dots are thousands separators, the comma should be replaced by a dot
				saneDecimalNumberString = insaneDecimalNumberString.replace(".", "").replaceAll(",", ".");
			}
		} else if (dotPositions.size() > 1) {
			// there are only dots: they are thousands separators and should be suppressed
			saneDecimalNumberString = insaneDecimalNumberString.replace(".", "");
			saneDecimalNumberString = saneDecimalNumberString.replaceAll(",", ".");
		}
		return saneDecimalNumberString;
	}
	
	/**
	 * simple line overlap checking; each point holds a range as (start, end)
	 * 
	 * @param point1
	 * @param point2
	 * @return boolean
	 */
	private boolean overlaps(Point point1, Point point2) {
		
		// Each Point holds a range as x = start and y = end, with start <= end expected. The range
		// with the smaller start is taken as the left one.
		Point leftPoint = point1;
		Point rightPoint = point2;
		if (point2.x < leftPoint.x) {
			leftPoint = point2;
			rightPoint = point1;
		}

		// Ranges that touch count as overlapping, e.g. (1,10) and (10,20).
		if (leftPoint.y >= rightPoint.x)
			return true;

		return false;

	}
}
