package com.calvetro.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the sequence names of a FASTA or FASTQ file.
 */
public class SequenceFileInfo {

	private File file;

	public SequenceFileInfo(File file) {
		this.file = file;
	}

	/**
	 * True when the first non-blank line starts with '@' (FASTQ); a FASTA file starts with '>'.
	 */
	public boolean isFASTQ() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty())
					return line.startsWith("@");
			}
			return false;
		} finally {
			reader.close();
		}
	}

	/**
	 * The header texts after '>', sorted in natural order.
	 * @param fullHeader true keeps the whole header; false only the name before the first white space
	 */
	public List<String> getSequenceNamesFastaSorted(boolean fullHeader) throws IOException {
		List<String> names = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(">"))
					names.add(name(line, fullHeader));
			}
		} finally {
			reader.close();
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * The texts after '@' of the FASTQ records (four lines each: name, sequence, '+', qualities),
	 * sorted in natural order. Blank lines are skipped.
	 * @param fullHeader true keeps the whole header; false only the name before the first white space
	 */
	public List<String> getSequenceNamesFastqSorted(boolean fullHeader) throws IOException {
		List<String> names = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				if (lineNumber++ % 4 == 0 && line.startsWith("@"))
					names.add(name(line, fullHeader));
			}
		} finally {
			reader.close();
		}
		Collections.sort(names);
		return names;
	}

	private String name(String headerLine, boolean fullHeader) {
		String name = headerLine.substring(1).trim();
		return fullHeader ? name : name.split("\\s+")[0];
	}
}
