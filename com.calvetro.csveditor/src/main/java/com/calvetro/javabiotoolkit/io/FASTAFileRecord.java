package com.calvetro.javabiotoolkit.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One record of a FASTA file: its description (the header line without '>') and where its
 * sequence lies in the file. The sequence bytes run from the line after the header up to the next
 * header or the end of the file, line breaks included.
 */
public class FASTAFileRecord {

	private File file;
	private long descriptionOffset;
	private StringBuilder description;
	private long sequenceOffset;
	long sequenceBytes;

	FASTAFileRecord(File file, long descriptionOffset, StringBuilder description, long sequenceOffset) {
		this.file = file;
		this.descriptionOffset = descriptionOffset;
		this.description = description;
		this.sequenceOffset = sequenceOffset;
	}

	/**
	 * The description as parsed, without the leading '>'.
	 */
	public StringBuilder getDescriptionSB() {
		return description;
	}

	/**
	 * Reads the header line again from the file and returns it without the leading '>'.
	 */
	public String loadDescription() throws FileNotFoundException, IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(descriptionOffset + 1);
			String line = raf.readLine();
			return line == null ? "" : line;
		} finally {
			raf.close();
		}
	}

	/**
	 * File offset of the first sequence byte.
	 */
	public long sequenceOffset() {
		return sequenceOffset;
	}

	/**
	 * Number of sequence bytes, line breaks included.
	 */
	public long sequenceBytes() {
		return sequenceBytes;
	}
}
