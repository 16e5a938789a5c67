package com.calvetro.utils;

import java.util.List;

import org.eclipse.swt.graphics.Point;

/**
 * FASTA sequence helpers used by the sequence exports.
 */
public class FastaUtils {

	/**
	 * Drops the whitespace and line breaks of a sequence and wraps it in lines of lineLength
	 * characters, with no line break after the last one.
	 */
	public static String formatSequence(String sequence, int lineLength) {
		String plain = sequence.replaceAll("\\s", "");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < plain.length(); i += lineLength) {
			if (i > 0) {
				builder.append(System.lineSeparator());
			}
			builder.append(plain, i, Math.min(i + lineLength, plain.length()));
		}
		return builder.toString();
	}

	/**
	 * The raw sequence bytes without line breaks, with every position inside the ranges (0-based,
	 * both ends included) replaced by maskChar.
	 */
	public static String maskSequence(byte[] sequence, List<Point> ranges, String maskChar) {
		StringBuilder builder = new StringBuilder(new String(sequence).replaceAll("\\s", ""));
		for (Point range : ranges) {
			for (int i = Math.max(0, Math.min(range.x, range.y)); i <= Math.max(range.x, range.y) && i < builder.length(); i++) {
				builder.setCharAt(i, maskChar.charAt(0));
			}
		}
		return builder.toString();
	}
}
