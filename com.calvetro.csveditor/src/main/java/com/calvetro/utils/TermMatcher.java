package com.calvetro.utils;

import java.util.regex.Pattern;

/**
 * Turns a term typed in the search, replace and select dialogs into a regular expression, following
 * their options: exact match, case sensitive and regular expression.
 */
public class TermMatcher {

	/**
	 * Quotes a literal so that it can be used where a regular expression is expected, e.g. "|" for
	 * String.split.
	 */
	public static String escapeTerm(String term) {
		return Pattern.quote(term);
	}

	/**
	 * Regular expression for String.matches, which always tests the whole cell. An exact term must
	 * equal the whole cell, any other term may occur anywhere in it, and a regular expression is
	 * used as typed (exact does not apply). Case is ignored unless caseSensitive is set.
	 */
	public static String escapeTerm(String term, boolean exact, boolean caseSensitive, boolean regexp) {
		String pattern = regexp ? term : exact ? Pattern.quote(term) : "(?s).*" + Pattern.quote(term) + ".*";
		return caseSensitive ? pattern : "(?i)" + pattern;
	}

	/**
	 * Regular expression for String.replaceAll. An exact term replaces the cell only when it is the
	 * whole cell, any other term replaces each occurrence, and a regular expression is used as typed.
	 * Case is ignored unless caseSensitive is set.
	 */
	public static String escapeTermForReplace(String term, boolean exact, boolean caseSensitive, boolean regexp) {
		String pattern = regexp ? term : exact ? "^" + Pattern.quote(term) + "$" : Pattern.quote(term);
		return caseSensitive ? pattern : "(?i)" + pattern;
	}
}
