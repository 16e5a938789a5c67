package com.calvetro.csvUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV file one row at a time, each line split as CSVUtils2 splits it. The quote 'N' means
 * fields are not quoted.
 */
public class CsvBufferedReader {

	private File file;
	private char separator;
	private char quote;
	private BufferedReader reader;
	/** The number of cells of the header, the first row that is no '#' comment. */
	private int width;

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
	 * A shorter row than the header (a last cell left empty after its separator) gets empty cells
	 * up to the header's width; '#' comment rows are left as they are.
	 */
	public List<String> readLine() throws IOException {
		String line = reader.readLine();
		if (line == null)
			return null;
		if (line.isEmpty())
			return new ArrayList<String>();
		List<String> row = CSVUtils2.splitLine(line, separator, quote);
		if (!row.get(0).startsWith("#")) {
			if (width == 0)
				width = row.size();
			while (row.size() < width)
				row.add("");
		}
		return row;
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
