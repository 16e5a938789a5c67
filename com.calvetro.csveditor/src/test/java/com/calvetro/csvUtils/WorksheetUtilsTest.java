/*
 * Checks the WorksheetUtils parsers, which turn cell text into a numeric string; each assertion
 * feeds that string to Double.parseDouble, so an unreadable cell shows up as
 * NumberFormatException.
 */
package com.calvetro.csvUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;

import org.junit.jupiter.api.Test;

/**
 * The column value parsers that Sort, Filter best isoform, the Select dialogs and the statistics
 * read numbers with.
 */
public class WorksheetUtilsTest {

	/**
	 * Parsing here turns any output that is not a plain number into a test failure.
	 */
	private static double number(String text) {
		return Double.parseDouble(text);
	}

	@Test
	public void evaluesAreReadInBlastAndCommaForms() {
		// A BLAST e-value without a mantissa, such as "e-150", stands for 1e-150.
		assertEquals(1e-150, number(WorksheetUtils.parseEvalueColValue("e-150")));
		// The leading space is dropped and the decimal comma read as a point.
		assertEquals(2.5e-10, number(WorksheetUtils.parseEvalueColValue(" 2,5E-10")));
		// The "--UD--" placeholder yields no number, so the lambda ends in NumberFormatException.
		assertThrows(NumberFormatException.class, () -> number(WorksheetUtils.parseEvalueColValue("--UD--")));
	}

	@Test
	public void numbersAreTakenOutOfBlastCells() {
		// Only the leading score is taken: "85,1 bits (209)" gives 85.1.
		assertEquals(85.1, number(WorksheetUtils.parseScoreColValue("85,1 bits (209)")));
		assertEquals(90.0, number(WorksheetUtils.parseIdentitiesColValue("45/50 (90%)")));
		assertEquals(87.5, number(WorksheetUtils.parsePositivesColValue("87,5")));
		// Both strings are trimmed and become the x and y of a Point.
		assertEquals(new Point(120, 45), WorksheetUtils.parseHitCoordinatesValue("120", " 45 "));
		// An empty coordinate gives null rather than a Point.
		assertNull(WorksheetUtils.parseHitCoordinatesValue("", "45"));
	}

	@Test
	public void autoParserFollowsTheColumnName() {
		// The column name picks the parser, so "SP e-Value" reads "e-5" as an e-value.
		assertEquals(1e-5, number(WorksheetUtils.parseColValueAuto("SP e-Value", "e-5")));
		assertEquals(90.0, number(WorksheetUtils.parseColValueAuto("Identities", "45/50 (90%)")));
		assertEquals(95.5, number(WorksheetUtils.parseColValueAuto("Hsp/Query (nuc)", "95,5%")));
		// Other columns are read as plain numbers only.
		assertThrows(NumberFormatException.class, () -> number(WorksheetUtils.parseColValueAuto("Depth", "12 reads")));
	}
}
