/*
 * Checks the regular expressions built by escapeTerm and escapeTermForReplace from a term and
 * three flags: whole cell, match case and regular expression mode, in that order. It also checks
 * that AlphanumComparator2 orders text with numbers by their value.
 */
package com.calvetro.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The term escaping that search, replace and select by key terms rest on, and the text order of
 * Sort.
 */
public class TermMatcherTest {

	@Test
	public void searchTermsMatchPartlyOrWholeIgnoringCaseUnlessAsked() {
		// With no flags, the term may match part of the text and case is ignored.
		assertTrue("Protein kinase C".matches(TermMatcher.escapeTerm("KINASE", false, false, false)));
		assertFalse("Protein kinase C".matches(TermMatcher.escapeTerm("kinase", true, false, false)));
		assertTrue("Kinase".matches(TermMatcher.escapeTerm("kinase", true, false, false)));
		// Setting the match case flag makes "kinase" miss "Kinase".
		assertFalse("Kinase".matches(TermMatcher.escapeTerm("kinase", true, true, false)));
		// Outside regular expression mode the term is literal: "." is no wildcard.
		assertFalse("abc".matches(TermMatcher.escapeTerm("a.c", false, true, false)));
		assertTrue("GO:0005524".matches(TermMatcher.escapeTerm("GO:\\d+", true, true, true)));
		// The one-argument form quotes the term so split treats "|" literally.
		assertTrue("a|b".split(TermMatcher.escapeTerm("|")).length == 2);
	}

	@Test
	public void replaceTermsReplaceEachOccurrenceOrOnlyTheWholeCell() {
		assertEquals("x and x", "a.b and A.B".replaceAll(TermMatcher.escapeTermForReplace("a.b", false, false, false), "x"));
		assertEquals("x and A.B", "a.b and A.B".replaceAll(TermMatcher.escapeTermForReplace("a.b", false, true, false), "x"));
		// Whole-cell mode leaves the cell unchanged because it is longer than "a.b".
		assertEquals("a.b and a.b", "a.b and a.b".replaceAll(TermMatcher.escapeTermForReplace("a.b", true, true, false), "x"));
		assertEquals("x", "A.B".replaceAll(TermMatcher.escapeTermForReplace("a.b", true, false, false), "x"));
		// Regular expression mode keeps the group, so "$1" gives "12".
		assertEquals("s12", "seq12".replaceAll(TermMatcher.escapeTermForReplace("seq(\\d+)", false, true, true), "s$1"));
	}

	@Test
	public void textOrderComparesNumbersByValue() {
		List<String> texts = new ArrayList<String>(Arrays.asList("seq10", "Seq2", "seq1.5", "seq1.25", "seq", "seq2b"));
		texts.sort(new AlphanumComparator2());
		// Traced: "seq" sorts before any numbered text, 1.25 < 1.5 < 2 < 10 by value, "Seq2" sorts
		// before "seq2b" as its shorter prefix, and the capital S does not move it out of this
		// order.
		assertEquals(Arrays.asList("seq", "seq1.25", "seq1.5", "Seq2", "seq2b", "seq10"), texts);
	}
}
