package com.calvetro.csvUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV file one row at a time. A field that starts with the quote character runs up to a
 * quote that is followed by the separator or the end of the line, so separators and quotes inside
 * it are kept. One separator at the end of a line adds no field, as in the worksheets the program
 * writes. The quote 'N' means fields are not quoted.
 */
public class CsvBufferedReader {

	private File file;
	private char separator;
	private char quote;
	private BufferedReader reader;

	public CsvBufferedReader(File file, char separator, char quote) throws FileNotFoundException {
		this.file = file;
		this.separator = separator;
		this.quote = quote;
		this.reader = new BufferedReader(new FileReader(file));
	}

	/**
	 * Starts reading again from the first row.
	 */
	public void open() throws IOException {
		close();
		reader = new BufferedReader(new FileReader(file));
	}

	/**
	 * The fields of the next row, an empty list for a blank line, or null at the end of the file.
	 */
	public List<String> readLine() throws IOException {
		String line = reader.readLine();
		if (line == null)
			return null;
		List<String> fields = new ArrayList<String>();
		if (line.isEmpty())
			return fields;
		int position = 0;
		while (true) {
			int end;
			if (quote != 'N' && position < line.length() && line.charAt(position) == quote) {
				end = position + 1;
				while (end < line.length() && !(line.charAt(end) == quote
						&& (end + 1 == line.length() || line.charAt(end + 1) == separator)))
					end++;
				fields.add(line.substring(position + 1, Math.min(end, line.length())));
				end = Math.min(end + 1, line.length());
			} else {
				end = line.indexOf(separator, position);
				if (end < 0)
					end = line.length();
				fields.add(line.substring(position, end));
			}
			if (end >= line.length())
				return fields;
			position = end + 1;
			if (position == line.length())
				return fields;
		}
	}

	public void close() throws IOException {
		reader.close();
	}

	/**
	 * The number of lines of the file.
	 */
	public int getLineCount() throws IOException {
		return getLineCount(file);
	}

	/**
	 * The number of lines of the file.
	 */
	public static int getLineCount(File file) throws IOException {
		BufferedReader lineReader = new BufferedReader(new FileReader(file));
		try {
			int count = 0;
			while (lineReader.readLine() != null)
				count++;
			return count;
		} finally {
			lineReader.close();
		}
	}
}
