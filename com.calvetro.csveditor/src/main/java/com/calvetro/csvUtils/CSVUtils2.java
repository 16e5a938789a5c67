package com.calvetro.csvUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reads a worksheet file (CSV or GFF): detects its separator and delimiter, counts its data lines
 * and columns, reads the header, the '#' comment lines and the rows.
 * <p>
 * Lines starting with '#' are comments wherever they are; empty lines are skipped. A delimiter
 * closes a quoted field only when the separator or the end of the line follows it, so values
 * written unescaped read back whole. One trailing separator at the end of a line adds no field.
 * A GFF file is always tab separated and unquoted, and has no header line: its column names are
 * made up.
 */
public class CSVUtils2 {

	/** Delimiter (or separator) meaning "none". */
	private static final char NULL_DELIMITER = 'N';
	/** Candidate separators; on equal counts the earlier one wins. */
	private static final char[] SEPARATORS = { ';', '\t', ',', ':', ' ' };
	private static final String[] GFF_HEADERS = { "seqid", "source", "type", "start", "end", "score",
			"strand", "phase", "attributes" };
	private static final String COLUMN_PREFIX = "Column_";
	private static final String MULTIHIT_COMMENT = "multihit";
	/** Lines sampled for the dialect detection. */
	private static final int SAMPLE_LINES = 20;

	private File file;
	private boolean hasHeaders;
	private boolean isGFF;
	private char separator = 0;
	private char delimiter = 0;
	private boolean parsed = false;
	private int lineCount = -1;
	private String headerLine;
	private List<String> headers = new ArrayList<String>();
	private List<String> comments;

	private CSVUtils2(File file, boolean hasHeaders, boolean isGFF) {
		this.file = file;
		this.hasHeaders = hasHeaders && !isGFF;
		this.isGFF = isGFF;
		if (isGFF) {
			this.separator = '\t';
			this.delimiter = NULL_DELIMITER;
		}
	}

	public static CSVUtils2 createNewUtils(File file, boolean hasHeaders) {
		return new CSVUtils2(file, hasHeaders, false);
	}

	public static CSVUtils2 createNewUtils(String path, boolean hasHeaders) {
		return new CSVUtils2(new File(path), hasHeaders, false);
	}

	public static CSVUtils2 createNewUtils(File file, boolean hasHeaders, boolean isGFF) {
		return new CSVUtils2(file, hasHeaders, isGFF);
	}

	public static CSVUtils2 createNewUtils(String path, boolean hasHeaders, boolean isGFF) {
		return new CSVUtils2(new File(path), hasHeaders, isGFF);
	}

	/**
	 * Separator and delimiter given here are kept; those not given are detected. 'N' as separator
	 * reads each line as one field. A GFF file keeps tab and no delimiter.
	 */
	public void parse(char separator, char delimiter) throws IOException, InterruptedException,
			LineCountNotDoneException, ColumnCountNotDoneException, SeparatorNotParsedException,
			DelimiterNotParsedException, CannotOpenFileException, HeadersNotParsedException,
			CommentsNotParsedException {
		setSeparator(separator);
		setDelimiter(delimiter);
		parse();
	}

	public void parse() throws IOException, InterruptedException, LineCountNotDoneException,
			ColumnCountNotDoneException, SeparatorNotParsedException, DelimiterNotParsedException,
			CannotOpenFileException, HeadersNotParsedException, CommentsNotParsedException {
		if (file == null || !file.isFile() || !file.canRead()) {
			throw new CannotOpenFileException("Cannot open file " + file);
		}
		List<String> sample = new ArrayList<String>();
		List<String> commentLines = new ArrayList<String>();
		int dataLines = 0;
		headerLine = null;
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#")) {
					commentLines.add(line);
				} else if (line.length() > 0) {
					if (sample.size() < SAMPLE_LINES) {
						sample.add(line);
					}
					if (hasHeaders && headerLine == null) {
						headerLine = line;
					} else {
						dataLines++;
					}
				}
			}
		} finally {
			reader.close();
		}
		if (delimiter == 0) {
			delimiter = detectDelimiter(sample);
		}
		if (separator == 0) {
			separator = detectSeparator(sample, delimiter);
		}
		comments = commentLines;
		lineCount = dataLines;
		headers = new ArrayList<String>();
		if (headerLine != null) {
			headers.addAll(splitLine(headerLine));
		} else if (sample.size() > 0) {
			extendHeaders(splitLine(sample.get(0)).size());
		}
		parsed = true;
	}

	/**
	 * '"' or '\'' when some sampled line starts with it ('"' first), otherwise 'N'.
	 */
	private static char detectDelimiter(List<String> sample) {
		for (char quote : new char[] { '"', '\'' }) {
			for (String line : sample) {
				if (line.charAt(0) == quote) {
					return quote;
				}
			}
		}
		return NULL_DELIMITER;
	}

	/**
	 * The candidate found the same number of times on every sampled line, the most often; when none
	 * is steady, the one found most often on the first line; ';' when none is found.
	 */
	private static char detectSeparator(List<String> sample, char delimiter) {
		char best = 0, bestFirst = ';';
		int bestCount = 0, bestFirstCount = 0;
		for (char candidate : SEPARATORS) {
			int first = -1;
			boolean steady = true;
			for (String line : sample) {
				int count = splitLine(line, candidate, delimiter).size() - 1;
				if (first == -1) {
					first = count;
				} else if (count != first) {
					steady = false;
				}
			}
			if (steady && first > bestCount) {
				best = candidate;
				bestCount = first;
			}
			if (first > bestFirstCount) {
				bestFirst = candidate;
				bestFirstCount = first;
			}
		}
		return best != 0 ? best : bestFirst;
	}

	private List<String> splitLine(String line) {
		return splitLine(line, separator, delimiter);
	}

	/**
	 * Splits one line into its fields. Delimiters around a field are removed. A space separator
	 * takes a run of spaces as one. Also reads the rows of CsvBufferedReader.
	 */
	static List<String> splitLine(String line, char separator, char delimiter) {
		List<String> fields = new ArrayList<String>();
		if (separator == NULL_DELIMITER) {
			fields.add(line);
			return fields;
		}
		if (separator == ' ') {
			line = line.trim();
		}
		StringBuilder field = new StringBuilder();
		int length = line.length();
		int i = 0;
		while (true) {
			field.setLength(0);
			if (i < length && delimiter != NULL_DELIMITER && line.charAt(i) == delimiter) {
				// Quoted field: ends at a delimiter followed by the separator or the line end
				int j = i + 1;
				while (j < length && !(line.charAt(j) == delimiter
						&& (j + 1 == length || line.charAt(j + 1) == separator))) {
					j++;
				}
				field.append(line, i + 1, j);
				i = j + 1;
			}
			while (i < length && line.charAt(i) != separator) {
				field.append(line.charAt(i++));
			}
			fields.add(field.toString());
			if (separator == ' ') {
				while (i + 1 < length && line.charAt(i + 1) == ' ') {
					i++;
				}
			}
			// Past the separator; a separator ending the line adds no field
			if (++i >= length) {
				break;
			}
		}
		return fields;
	}

	private void extendHeaders(int columnCount) {
		for (int i = headers.size(); i < columnCount; i++) {
			headers.add(isGFF && i < GFF_HEADERS.length ? GFF_HEADERS[i] : COLUMN_PREFIX + i);
		}
	}

	/**
	 * The data rows, as ArrayLists, in file order. With addIndices each row starts with the check
	 * cell "0" and its 1-based row number. With fill rows shorter than the header are padded with
	 * "", and a row longer than the header adds made-up names to the header.
	 */
	public List<List<String>> getModel(boolean addIndices, boolean fill)
			throws IOException, ModelNotParsedException {
		if (!parsed) {
			throw new ModelNotParsedException("Worksheet not parsed: " + file);
		}
		List<List<String>> model = new ArrayList<List<String>>(Math.max(lineCount, 0));
		forEachDataLine(line -> {
			ArrayList<String> row = new ArrayList<String>();
			if (addIndices) {
				row.add("0");
				row.add(String.valueOf(model.size() + 1));
			}
			List<String> fields = splitLine(line);
			row.addAll(fields);
			if (fill) {
				extendHeaders(fields.size());
			}
			model.add(row);
		});
		if (fill) {
			// Rows are padded to the final header width
			int width = headers.size() + (addIndices ? 2 : 0);
			for (List<String> row : model) {
				while (row.size() < width) {
					row.add("");
				}
			}
		}
		return model;
	}

	/**
	 * Hands each data line (no comment, empty or header line) to the action, in file order.
	 */
	private void forEachDataLine(Consumer<String> action) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			boolean headerSkipped = !hasHeaders;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.length() == 0) {
					continue;
				}
				if (headerSkipped) {
					action.accept(line);
				}
				headerSkipped = true;
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * True when some value occurs twice in the given data column.
	 */
	public boolean hasRepeatedQueries(int column) throws IOException, ModelNotParsedException {
		Set<String> values = new HashSet<String>();
		for (List<String> row : getModel(false, false)) {
			if (column >= 0 && column < row.size() && !values.add(row.get(column))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes to outPath the comments, a "#multihit=" comment naming this file, the header and, for
	 * each query, the best of its lines in order of first appearance: a line with a subject wins
	 * over one without, then the higher score, then the lower e-value, then the earlier line. The
	 * kept lines are written as read.
	 */
	public void filterMultiHitBufferedBestDescription(int queryColumn, int subjectColumn,
			int scoreColumn, int evalueColumn, String outPath) throws IOException, ModelNotParsedException {
		if (!parsed) {
			throw new ModelNotParsedException("Worksheet not parsed: " + file);
		}
		Map<String, String> bestLines = new LinkedHashMap<String, String>();
		Map<String, List<String>> bestRows = new HashMap<String, List<String>>();
		forEachDataLine(line -> {
			List<String> row = splitLine(line);
			String query = row.get(queryColumn);
			List<String> best = bestRows.get(query);
			if (best == null || isBetterHit(row, best, subjectColumn, scoreColumn, evalueColumn)) {
				bestRows.put(query, row);
				bestLines.put(query, line);
			}
		});
		BufferedWriter writer = new BufferedWriter(new FileWriter(outPath));
		try {
			for (String comment : comments) {
				if (!comment.startsWith("#" + MULTIHIT_COMMENT + "=")) {
					writer.append(comment);
					writer.newLine();
				}
			}
			writer.append("#" + MULTIHIT_COMMENT + "=" + file.getAbsolutePath());
			writer.newLine();
			if (headerLine != null) {
				writer.append(headerLine);
				writer.newLine();
			}
			for (String bestLine : bestLines.values()) {
				writer.append(bestLine);
				writer.newLine();
			}
		} finally {
			writer.close();
		}
	}

	private static boolean isBetterHit(List<String> row, List<String> best, int subjectColumn,
			int scoreColumn, int evalueColumn) {
		boolean rowSubject = hasValue(row, subjectColumn), bestSubject = hasValue(best, subjectColumn);
		if (rowSubject != bestSubject) {
			return rowSubject;
		}
		double rowScore = toNumber(row, scoreColumn, Double.NEGATIVE_INFINITY);
		double bestScore = toNumber(best, scoreColumn, Double.NEGATIVE_INFINITY);
		if (rowScore != bestScore) {
			return rowScore > bestScore;
		}
		return toNumber(row, evalueColumn, Double.POSITIVE_INFINITY) < toNumber(best, evalueColumn,
				Double.POSITIVE_INFINITY);
	}

	private static boolean hasValue(List<String> row, int column) {
		return column >= 0 && column < row.size() && row.get(column).trim().length() > 0
				&& !row.get(column).equals("--UD--");
	}

	/**
	 * The cell as a number (a decimal comma is read as a point), or the default when it is missing
	 * or not a number.
	 */
	private static double toNumber(List<String> row, int column, double defaultValue) {
		if (column < 0 || column >= row.size()) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(row.get(column).trim().replace(',', '.'));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Swaps two data lines (0-based, comments and header not counted) in the file. False when an
	 * index is out of range or the file cannot be read or written.
	 */
	public boolean switchRows(int index1, int index2, boolean hasHeaders) {
		try {
			List<String> lines = new ArrayList<String>();
			List<Integer> dataLines = new ArrayList<Integer>();
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				boolean headerSkipped = !hasHeaders;
				while ((line = reader.readLine()) != null) {
					if (!line.startsWith("#") && line.length() > 0) {
						if (headerSkipped) {
							dataLines.add(lines.size());
						}
						headerSkipped = true;
					}
					lines.add(line);
				}
			} finally {
				reader.close();
			}
			if (index1 < 0 || index2 < 0 || index1 >= dataLines.size() || index2 >= dataLines.size()) {
				return false;
			}
			int line1 = dataLines.get(index1), line2 = dataLines.get(index2);
			lines.set(line1, lines.set(line2, lines.get(line1)));
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			try {
				for (String line : lines) {
					writer.append(line);
					writer.newLine();
				}
			} finally {
				writer.close();
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * The comment lines joined by line breaks ("" when there are none). They are read again from
	 * the file when forced or not read yet.
	 */
	public String getComments(boolean force) throws IOException {
		StringBuilder builder = new StringBuilder();
		for (String comment : readComments(force)) {
			builder.append(comment).append("\n");
		}
		return builder.toString();
	}

	/**
	 * The "#key=value" comments as key to value; other comments are left out.
	 */
	public Map<String, String> getCommentsAsMap(boolean force) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String comment : readComments(force)) {
			int equals = comment.indexOf('=');
			if (equals > 0) {
				map.put(comment.substring(0, equals).replaceFirst("^#+", "").trim(),
						comment.substring(equals + 1).trim());
			}
		}
		return map;
	}

	private List<String> readComments(boolean force) throws IOException {
		if (force || comments == null) {
			List<String> commentLines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("#")) {
						commentLines.add(line);
					}
				}
			} finally {
				reader.close();
			}
			comments = commentLines;
		}
		return comments;
	}

	/**
	 * The path in the "#multihit=" comment, or null.
	 */
	public String getMultiHitComment() throws IOException {
		return getCommentsAsMap(false).get(MULTIHIT_COMMENT);
	}

	/**
	 * The number of data lines (no comments, header or empty lines).
	 */
	public int getLineCount() throws LineCountNotDoneException {
		if (lineCount < 0) {
			throw new LineCountNotDoneException("Lines not counted: " + file);
		}
		return lineCount;
	}

	/**
	 * The number of data columns found by parse.
	 */
	public int getColumnCount() {
		return headers.size();
	}

	/**
	 * The data column names; for a GFF file or a file without header line they are made up. The
	 * list grows when getModel finds longer rows.
	 */
	public List<String> getHeaders() {
		return headers;
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		if (!isGFF) {
			this.separator = separator;
		}
	}

	public char getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(char delimiter) {
		if (!isGFF) {
			this.delimiter = delimiter;
		}
	}

	public static class CannotOpenFileException extends Exception {
		private static final long serialVersionUID = 1L;

		public CannotOpenFileException(String message) {
			super(message);
		}
	}

	public static class ColumnCountNotDoneException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class CommentsNotParsedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class DelimiterNotParsedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class HeadersNotParsedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class LineCountNotDoneException extends Exception {
		private static final long serialVersionUID = 1L;

		public LineCountNotDoneException(String message) {
			super(message);
		}
	}

	public static class ModelNotParsedException extends Exception {
		private static final long serialVersionUID = 1L;

		public ModelNotParsedException(String message) {
			super(message);
		}
	}

	public static class SeparatorNotParsedException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
