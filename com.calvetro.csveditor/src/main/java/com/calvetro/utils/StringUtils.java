package com.calvetro.utils;

import java.util.Arrays;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/** The values joined by the separator. */
	public static String join(String[] values, String separator) {
		return join(Arrays.asList(values), separator);
	}

	/** The values joined by the separator. */
	public static String join(List<String> values, String separator) {
		return String.join(separator, values);
	}

	/**
	 * The values joined by the separator, wrapped in the quote.
	 * @param quoteAll true quotes every value; false only values holding the separator or the quote
	 */
	public static String join(List<String> values, String separator, String quote, boolean quoteAll) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i);
			if (i > 0)
				builder.append(separator);
			if (quoteAll || value.contains(separator) || value.contains(quote))
				builder.append(quote).append(value).append(quote);
			else
				builder.append(value);
		}
		return builder.toString();
	}
}
