package com.calvetro.csveditor.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Older worksheet reader working line by line: detects the separator and the field delimiter,
 * counts the columns, and reads the header and the rows. A delimiter of 'N' means unquoted fields.
 * Blank lines and '#' comment lines are skipped, and a separator closing a line ends the last
 * field instead of opening an empty one (the worksheet writers end every field with it).
 */
public class CSVUtils {

	/**
	 * Thrown by getColumnCount when parseColumnCount has not completed.
	 */
	public static class ColumnCountNotDoneException extends Exception {
		private static final long serialVersionUID = 1L;

		public ColumnCountNotDoneException(String message) {
			super(message);
		}
	}

	/**
	 * Line count not available.
	 */
	public static class LineCountNotDoneException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Candidate separators, in order of preference when several fit.
	 */
	private static final char[] SEPARATORS = { ';', '\t', ',', ':', ' ' };
	private static final char NO_DELIMITER = 'N';
	private static final int SAMPLE_LINES = 20;

	private File file;
	private int columnCount = -1;

	public CSVUtils(File file) {
		this.file = file;
	}

	public CSVUtils(String path) {
		this(new File(path));
	}

	/**
	 * Picks the first candidate found the same number of times (outside double quotes) on every
	 * sampled line; failing that, the one found most often on the first line; ';' by default.
	 */
	public static char autodetectSeparator(File file) {
		List<String> lines = readSample(file);
		char best = ';';
		int bestCount = 0;
		for (char separator : SEPARATORS) {
			int count = -1;
			for (String line : lines) {
				int lineCount = splitLine(line, separator, '"').size() - 1;
				count = (count == -1 || count == lineCount) ? lineCount : 0;
			}
			if (count > 0) {
				return separator;
			}
			int firstCount = lines.isEmpty() ? 0 : splitLine(lines.get(0), separator, '"').size() - 1;
			if (firstCount > bestCount) {
				best = separator;
				bestCount = firstCount;
			}
		}
		return best;
	}

	public static char autodetectSeparator(String path) {
		return autodetectSeparator(new File(path));
	}

	/**
	 * Returns '"' or '\'' when sampled fields are quoted with it, 'N' otherwise.
	 */
	public static char autodetectDelimiter(File file, char separator) {
		for (String line : readSample(file)) {
			if (line.indexOf('"') != -1) {
				return '"';
			}
			if (line.startsWith("'") || line.contains(separator + "'")) {
				return '\'';
			}
		}
		return NO_DELIMITER;
	}

	public static char autodetectDelimiter(String path, char separator) {
		return autodetectDelimiter(new File(path), separator);
	}

	/**
	 * Formats a row as delimited fields, each followed by the separator. skipFirstTwo leaves out
	 * the editor's check and row number cells.
	 */
	public static String rowToString(List<String> row, char separator, char delimiter, boolean skipFirstTwo) {
		StringBuilder builder = new StringBuilder();
		for (int i = skipFirstTwo ? 2 : 0; i < row.size(); i++) {
			if (delimiter != NO_DELIMITER) {
				builder.append(delimiter).append(row.get(i)).append(delimiter);
			} else {
				builder.append(row.get(i));
			}
			builder.append(separator);
		}
		return builder.toString();
	}

	public void parseColumnCount(char separator, IProgressMonitor monitor) throws IOException {
		parseColumnCount(separator, NO_DELIMITER, monitor);
	}

	/**
	 * Counts the columns as the widest line of the file. A cancel leaves the count undone.
	 */
	public void parseColumnCount(char separator, char delimiter, IProgressMonitor monitor) throws IOException {
		monitor.beginTask("Counting columns", IProgressMonitor.UNKNOWN);
		int count = 0;
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = nextLine(reader)) != null) {
				if (monitor.isCanceled()) {
					return;
				}
				count = Math.max(count, splitLine(line, separator, delimiter).size());
			}
			columnCount = count;
		} finally {
			reader.close();
			monitor.done();
		}
	}

	public int getColumnCount() throws ColumnCountNotDoneException {
		if (columnCount == -1) {
			throw new ColumnCountNotDoneException("Column count not done for " + file.getName());
		}
		return columnCount;
	}

	public String[] getHeaders(char separator, int columns) throws IOException {
		return getHeaders(separator, NO_DELIMITER, columns);
	}

	/**
	 * The first line's fields, padded with empty names up to columns.
	 */
	public String[] getHeaders(char separator, char delimiter, int columns) throws IOException {
		List<String> sample = readSample(file);
		List<String> headers = sample.isEmpty() ? new ArrayList<String>() : splitLine(sample.get(0), separator, delimiter);
		return fit(headers, columns, 0, false).toArray(new String[0]);
	}

	public List<List<String>> getRowsBuffered(int columns, char separator, boolean hasHeaders, boolean addEditorCells, IProgressMonitor monitor) throws IOException {
		return getRowsBuffered(columns, separator, NO_DELIMITER, hasHeaders, addEditorCells, monitor);
	}

	/**
	 * Reads the data rows, each padded to columns cells. hasHeaders skips the first line;
	 * addEditorCells prepends the editor's check cell "0" and the 1-based row number. Returns null
	 * when the monitor is cancelled.
	 */
	public List<List<String>> getRowsBuffered(int columns, char separator, char delimiter, boolean hasHeaders, boolean addEditorCells, IProgressMonitor monitor) throws IOException {
		List<List<String>> rows = new ArrayList<List<String>>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			if (hasHeaders) {
				nextLine(reader);
			}
			String line;
			while ((line = nextLine(reader)) != null) {
				if (monitor != null && monitor.isCanceled()) {
					return null;
				}
				rows.add(fit(splitLine(line, separator, delimiter), columns, rows.size() + 1, addEditorCells));
			}
		} finally {
			reader.close();
		}
		return rows;
	}

	public List<List<String>> getRows(int columns, char separator, boolean hasHeaders, boolean addEditorCells, IProgressMonitor monitor) throws IOException {
		return getRowsBuffered(columns, separator, NO_DELIMITER, hasHeaders, addEditorCells, monitor);
	}

	/**
	 * Same as getRowsBuffered, padding to the parsed column count when there is one.
	 */
	public List<List<String>> getRows(char separator, char delimiter, boolean hasHeaders, boolean addEditorCells, IProgressMonitor monitor) throws IOException {
		return getRowsBuffered(columnCount, separator, delimiter, hasHeaders, addEditorCells, monitor);
	}

	private static List<String> fit(List<String> fields, int columns, int rowNumber, boolean addEditorCells) {
		while (fields.size() < columns) {
			fields.add("");
		}
		if (addEditorCells) {
			fields.add(0, "0");
			fields.add(1, String.valueOf(rowNumber));
		}
		return fields;
	}

	/**
	 * Next line that is neither blank nor a '#' comment, or null at the end.
	 */
	private static String nextLine(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null && (line.trim().isEmpty() || line.startsWith("#"))) {
		}
		return line;
	}

	private static List<String> readSample(File file) {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while (lines.size() < SAMPLE_LINES && (line = nextLine(reader)) != null) {
					lines.add(line);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	/**
	 * Splits on separators outside delimiters; a doubled delimiter inside a field is one
	 * character.
	 */
	private static List<String> splitLine(String line, char separator, char delimiter) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (delimiter != NO_DELIMITER && c == delimiter) {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == delimiter) {
					field.append(c);
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == separator && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		if (field.length() > 0 || quoted || line.charAt(line.length() - 1) != separator) {
			fields.add(field.toString());
		}
		return fields;
	}
}
