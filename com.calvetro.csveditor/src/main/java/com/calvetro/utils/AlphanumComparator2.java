package com.calvetro.utils;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text order in which the numbers inside the texts compare by value, e.g. "seq2" before "seq10"
 * and "1.25" before "1.5". Other parts compare ignoring case. Returns -1, 0 or 1.
 */
public class AlphanumComparator2 implements Comparator<String> {

	/** A number (digits with an optional decimal part) or a run of other characters. */
	private static final Pattern CHUNK = Pattern.compile("\\d+(\\.\\d+)?|\\D+");

	@Override
	public int compare(String text1, String text2) {
		Matcher matcher1 = CHUNK.matcher(text1);
		Matcher matcher2 = CHUNK.matcher(text2);
		while (true) {
			boolean found1 = matcher1.find();
			boolean found2 = matcher2.find();
			// A text that runs out first goes first; equal chunks throughout fall back to plain order.
			if (!found1 || !found2) {
				return found1 ? 1 : found2 ? -1 : Integer.signum(text1.compareTo(text2));
			}
			String chunk1 = matcher1.group();
			String chunk2 = matcher2.group();
			int result;
			if (isNumber(chunk1) && isNumber(chunk2)) {
				result = new BigDecimal(chunk1).compareTo(new BigDecimal(chunk2));
			} else {
				result = chunk1.compareToIgnoreCase(chunk2);
			}
			if (result != 0) {
				return Integer.signum(result);
			}
		}
	}

	private static boolean isNumber(String chunk) {
		return chunk.charAt(0) >= '0' && chunk.charAt(0) <= '9';
	}
}
