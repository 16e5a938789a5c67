package com.calvetro.csveditor.model;

import com.calvetro.csvUtils.CSVUtils2;

import java.io.File;
import java.util.List;

/**
 * Holds the rows of a worksheet file (a multihit file, for the editor) read with a given separator
 * and delimiter.
 */
public class CsvParser {

	private File file;
	private List<List<String>> rows;

	public CsvParser(File file) {
		this.file = file;
	}

	/**
	 * Reads the data rows (header and comments left out) from row firstRow on. A failure is
	 * printed and leaves the document not parsed.
	 */
	public void parse(char separator, char delimiter, int firstRow) {
		try {
			CSVUtils2 csvUtils = CSVUtils2.createNewUtils(file, true);
			csvUtils.parse(separator, delimiter);
			List<List<String>> model = csvUtils.getModel(false, true);
			rows = model.subList(Math.min(firstRow, model.size()), model.size());
		} catch (Exception ex) {
			ex.printStackTrace();
			rows = null;
		}
	}

	/**
	 * A worksheet document that has not been parsed.
	 */
	public static class CSVParserDocumentNotParsed extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
