package com.calvetro.csvUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a whole worksheet in a given separator and quote: leading '#' comment lines are skipped,
 * the first other row is the header and the rest, blank lines left out, is the model.
 */
public class CSVUtils3 {

	private File file;
	private char separator;
	private char quote;
	private List<String> headers;
	private List<List<String>> model;

	public CSVUtils3(File file, char separator, char quote) {
		this.file = file;
		this.separator = separator;
		this.quote = quote;
	}

	public void parse() throws IOException {
		headers = new ArrayList<String>();
		model = new ArrayList<List<String>>();
		CsvBufferedReader reader = new CsvBufferedReader(file, separator, quote);
		try {
			List<String> row;
			while ((row = reader.readLine()) != null) {
				if (row.isEmpty() || (headers.isEmpty() && row.get(0).startsWith("#")))
					continue;
				if (headers.isEmpty())
					headers = row;
				else
					model.add(row);
			}
		} finally {
			reader.close();
		}
	}

	/** The header row; null before parse(). */
	public List<String> getHeaders() {
		return headers;
	}

	/** The data rows; null before parse(). */
	public List<List<String>> getModel() {
		return model;
	}
}
