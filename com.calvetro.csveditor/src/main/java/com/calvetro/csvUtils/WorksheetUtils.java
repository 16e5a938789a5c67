package com.calvetro.csvUtils;

import java.awt.Point;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the numbers of BLAST worksheet columns. Each parser returns text that Double.parseDouble
 * accepts: comma decimals become dots, and the number is taken out of the cell, e.g. "85,1 bits
 * (209)" gives "85.1". An empty cell gives "", and a cell without a number is returned trimmed,
 * so parsing it fails.
 */
public class WorksheetUtils {

	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+([.,]\\d*)?|[.,]\\d+)([eE][-+]?\\d+)?");

	/** A percentage in brackets, as BLAST writes identities and positives: "45/50 (90%)". */
	private static final Pattern PERCENTAGE = Pattern.compile("\\(\\s*(\\d+([.,]\\d+)?)\\s*%\\s*\\)");

	/** Column names read as BLAST numbers by parseColValueAuto (e-values, identities and positives aside). */
	private static final Pattern NUMBER_COLUMN = Pattern
			.compile("(^|[^a-z])(score|length|len|similarity|hsp|from|to)([^a-z]|$)");

	/**
	 * Trims the text and turns a comma decimal into a dot, e.g. " 1,5e-3" gives "1.5e-3".
	 */
	public static String sanitizeDecimalNumberString(String value) {
		return value.trim().replace(',', '.');
	}

	/**
	 * Chooses the parser by the column name: e-value, identities or positives, the other BLAST
	 * numbers (score, lengths, similarity, hsp, from, to), else the plain number of the cell.
	 */
	public static String parseColValueAuto(String columnName, String value) {
		String name = columnName.toLowerCase();
		if (name.matches(".*(e-?value|expect).*")) {
			return parseEvalueColValue(value);
		}
		if (name.contains("identit") || name.contains("positive")) {
			return parsePercentage(value);
		}
		if (NUMBER_COLUMN.matcher(name).find()) {
			return parseNumber(value);
		}
		return sanitizeDecimalNumberString(value);
	}

	/**
	 * BLAST writes the smallest e-values without the leading 1, e.g. "e-150" gives "1e-150".
	 */
	public static String parseEvalueColValue(String value) {
		String evalue = value.trim();
		if (evalue.startsWith("e") || evalue.startsWith("E")) {
			evalue = "1" + evalue;
		}
		return parseNumber(evalue);
	}

	public static String parseScoreColValue(String value) {
		return parseNumber(value);
	}

	public static String parseIdentitiesColValue(String value) {
		return parsePercentage(value);
	}

	public static String parsePositivesColValue(String value) {
		return parsePercentage(value);
	}

	public static String parseAlignLengthColValue(String value) {
		return parseNumber(value);
	}

	public static String parseHspQueryColValue(String value) {
		return parseNumber(value);
	}

	public static String parseHspHitColValue(String value) {
		return parseNumber(value);
	}

	public static String parseHitFromColValue(String value) {
		return parseNumber(value);
	}

	public static String parseHitToColValue(String value) {
		return parseNumber(value);
	}

	public static String parseSimilarityColValue(String value) {
		return parseNumber(value);
	}

	/**
	 * The hit coordinates as (from, to), decimals cut; null if either cannot be read.
	 */
	public static Point parseHitCoordinatesValue(String from, String to) {
		try {
			return new Point((int) Double.parseDouble(parseHitFromColValue(from)),
					(int) Double.parseDouble(parseHitToColValue(to)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The first number of the cell, e.g. "85.1 bits (209)" gives "85.1".
	 */
	private static String parseNumber(String value) {
		Matcher matcher = NUMBER.matcher(value);
		return sanitizeDecimalNumberString(matcher.find() ? matcher.group() : value);
	}

	/**
	 * The percentage in brackets if there is one, e.g. "45/50 (90%)" gives "90", else the first
	 * number.
	 */
	private static String parsePercentage(String value) {
		Matcher matcher = PERCENTAGE.matcher(value);
		return matcher.find() ? sanitizeDecimalNumberString(matcher.group(1)) : parseNumber(value);
	}
}
