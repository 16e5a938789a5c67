package com.calvetro.csvUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Writes CSV rows: each value wrapped in the quote character and the values joined by the
 * separator, one row per line. The quote 'N' writes the values unquoted. The file is created
 * when the writer is.
 */
public class CsvWriter {

	private File file;
	private char separator;
	private char quote;
	private BufferedWriter writer;

	public CsvWriter(File file, char separator, char quote) throws IOException {
		this.file = file;
		this.separator = separator;
		this.quote = quote;
		this.writer = new BufferedWriter(new FileWriter(file));
	}

	/**
	 * Starts the file again, empty.
	 */
	public void open() throws IOException {
		close();
		writer = new BufferedWriter(new FileWriter(file));
	}

	public void write(List<String> row) throws IOException {
		for (int i = 0; i < row.size(); i++) {
			if (i > 0)
				writer.write(separator);
			if (quote != 'N')
				writer.write(quote);
			writer.write(String.valueOf(row.get(i)));
			if (quote != 'N')
				writer.write(quote);
		}
		writer.newLine();
	}

	public void close() throws IOException {
		writer.close();
	}
}
