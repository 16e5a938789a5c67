package com.calvetro.csveditor.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads a space-separated worksheet, where a run of spaces separates two fields. An assembly
 * (repeat annotation) output file is recognised by its two header lines ("SW perc ..." over
 * "score div. ..."), which are replaced by ASSEMBLY_COLUMN_NAMES. Lines starting with '#' and
 * empty lines are skipped.
 */
public class ParseAssemblyOut {

	public static final String[] ASSEMBLY_COLUMN_NAMES = { "SW score", "perc div.", "perc del.",
			"perc ins.", "query sequence", "query begin", "query end", "query (left)", "strand",
			"matching repeat", "repeat class/family", "repeat begin", "repeat end", "repeat (left)",
			"ID" };
	private static final int QUERY_BEGIN_COLUMN = 5;
	private static final int QUERY_END_COLUMN = 6;

	private File file;
	private boolean debug = false;
	private List<String> headers = new ArrayList<String>();
	private List<List<String>> model;
	private List<AssemblyRange> listAssemblyRanges;

	public ParseAssemblyOut(File file) {
		this.file = file;
	}

	/**
	 * True when the first two non-empty lines are the assembly output header.
	 */
	public static boolean isAssamblyFile(File file) {
		try {
			List<String[]> lines = readLines(file, 2);
			return lines.size() == 2 && lines.get(0)[0].equals("SW") && lines.get(1)[0].equals("score");
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * The fields of the non-empty, non-comment lines, up to maxLines of them (all with -1).
	 */
	private static List<String[]> readLines(File file, int maxLines) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while (lines.size() != maxLines && (line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					lines.add(line.split(" +"));
				}
			}
		} finally {
			reader.close();
		}
		return lines;
	}

	/**
	 * Reads the rows in the editor's layout: the check cell "0", the 1-based row number, then the
	 * fields, padded with "" to the header width. Without assembly header, hasHeaders takes the
	 * first line as column names; otherwise, and for fields beyond the names, they are made up.
	 */
	public void parse(boolean hasHeaders, IProgressMonitor monitor) throws IOException {
		List<String[]> lines = readLines(file, -1);
		headers = new ArrayList<String>();
		int first = 0;
		if (isAssamblyFile(file)) {
			headers.addAll(Arrays.asList(ASSEMBLY_COLUMN_NAMES));
			first = 2;
		} else if (hasHeaders && lines.size() > 0) {
			headers.addAll(Arrays.asList(lines.get(0)));
			first = 1;
		}
		model = new ArrayList<List<String>>();
		for (String[] fields : lines.subList(Math.min(first, lines.size()), lines.size())) {
			for (int i = headers.size(); i < fields.length; i++) {
				headers.add("Column_" + i);
			}
			ArrayList<String> row = new ArrayList<String>();
			row.add("0");
			row.add(String.valueOf(model.size() + 1));
			row.addAll(Arrays.asList(fields));
			model.add(row);
		}
		for (List<String> row : model) {
			while (row.size() < headers.size() + 2) {
				row.add("");
			}
		}
	}

	/**
	 * Reads the query begin-end range of every record of an assembly output file; records whose
	 * positions are not numbers are skipped. False when the file is not one or cannot be read.
	 */
	public boolean parseAssemblyRanges() {
		listAssemblyRanges = new ArrayList<AssemblyRange>();
		try {
			if (!isAssamblyFile(file)) {
				return false;
			}
			List<String[]> lines = readLines(file, -1);
			for (String[] fields : lines.subList(2, lines.size())) {
				try {
					listAssemblyRanges.add(new AssemblyRange(Integer.parseInt(fields[QUERY_BEGIN_COLUMN]),
							Integer.parseInt(fields[QUERY_END_COLUMN])));
				} catch (RuntimeException ex) {
					if (debug) {
						System.err.println("Skipped assembly record " + Arrays.toString(fields));
					}
				}
			}
			return true;
		} catch (IOException ex) {
			if (debug) {
				ex.printStackTrace();
			}
			return false;
		}
	}

	public int getColumnCount() {
		return headers.size();
	}

	public String[] getHeaders() {
		return headers.toArray(new String[headers.size()]);
	}

	public List<List<String>> getModel() {
		return model;
	}

	public List<AssemblyRange> getListAssemblyRanges() {
		return listAssemblyRanges;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * A begin-end position range of one assembly record.
	 */
	public static class AssemblyRange {
		private int start;
		private int end;

		public AssemblyRange(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}
	}
}
