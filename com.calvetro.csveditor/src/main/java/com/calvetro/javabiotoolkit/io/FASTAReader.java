package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Indexes a FASTA file: one record per '>' header line, holding the description and the offset
 * and length of the sequence bytes, so sequences are read from the file only when needed. Text
 * before the first header is ignored.
 */
public class FASTAReader {

	private File file;
	private List<FASTAFileRecord> fastaRecords = null;

	public FASTAReader(File file) {
		this.file = file;
	}

	/**
	 * Parses the file, trimming the descriptions.
	 */
	public void parse() throws FileNotFoundException, IOException {
		parse(true, new NullProgressMonitor());
	}

	public void parse(boolean trimDescriptions) throws FileNotFoundException, IOException {
		parse(trimDescriptions, new NullProgressMonitor());
	}

	/**
	 * @param trimDescriptions true removes white space around each description; false keeps the
	 * header text as written (without '>' and the line break)
	 */
	public void parse(boolean trimDescriptions, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		List<FASTAFileRecord> records = new ArrayList<FASTAFileRecord>();
		long onePercent = Math.max(1, file.length() / 100);
		monitor.beginTask("Parsing " + file.getName(), 100);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[65536];
			ByteArrayOutputStream header = null;
			FASTAFileRecord current = null;
			long offset = 0, headerOffset = 0;
			boolean lineStart = true;
			int read;
			while ((read = in.read(buffer)) != -1) {
				for (int i = 0; i < read; i++, offset++) {
					byte b = buffer[i];
					if (header != null) {
						if (b == '\n') {
							current = newRecord(records, header, headerOffset, offset + 1, trimDescriptions);
							header = null;
						} else if (b != '\r') {
							header.write(b);
						}
					} else if (lineStart && b == '>') {
						if (current != null)
							current.sequenceBytes = offset - current.sequenceOffset();
						header = new ByteArrayOutputStream();
						headerOffset = offset;
					}
					lineStart = b == '\n';
				}
				if (offset / onePercent > (offset - read) / onePercent)
					monitor.worked((int) (offset / onePercent - (offset - read) / onePercent));
			}
			// a header on the last line without a line break has an empty sequence
			if (header != null)
				current = newRecord(records, header, headerOffset, offset, trimDescriptions);
			if (current != null)
				current.sequenceBytes = offset - current.sequenceOffset();
		} finally {
			in.close();
			monitor.done();
		}
		fastaRecords = records;
	}

	private FASTAFileRecord newRecord(List<FASTAFileRecord> records, ByteArrayOutputStream header, long headerOffset,
			long sequenceOffset, boolean trimDescriptions) {
		String description = new String(header.toByteArray());
		FASTAFileRecord record = new FASTAFileRecord(file, headerOffset,
				new StringBuilder(trimDescriptions ? description.trim() : description), sequenceOffset);
		records.add(record);
		return record;
	}

	/**
	 * The records in file order. The list is the reader's own: sorting it changes the order
	 * getSequence(int) refers to.
	 */
	public List<FASTAFileRecord> getFastaRecords() throws FastaReaderNotParsedException {
		if (fastaRecords == null)
			throw new FastaReaderNotParsedException("FASTA file not parsed: " + file.getAbsolutePath());
		return fastaRecords;
	}

	/**
	 * Records whose description equals the given name.
	 * @param prefix true also takes descriptions that start with the name
	 * @param ignoreCase true compares regardless of case
	 */
	public List<FASTAFileRecord> findSortedRecords(String name, boolean prefix, boolean ignoreCase)
			throws FastaReaderNotParsedException {
		List<FASTAFileRecord> found = new ArrayList<FASTAFileRecord>();
		for (FASTAFileRecord record : getFastaRecords()) {
			String description = record.getDescriptionSB().toString();
			if (prefix && description.length() > name.length())
				description = description.substring(0, name.length());
			if (ignoreCase ? description.equalsIgnoreCase(name) : description.equals(name))
				found.add(record);
		}
		return found;
	}

	/**
	 * The sequence of the record at the given position of getFastaRecords(), without line breaks.
	 */
	public StringBuilder getSequence(int index) throws FastaReaderNotParsedException, IOException,
			InvalidSequenceCharacterException, SequenceTooLongException {
		FASTAFileRecord record = getFastaRecords().get(index);
		if (record.sequenceBytes() > Integer.MAX_VALUE)
			throw new SequenceTooLongException("Sequence too long: " + record.getDescriptionSB());
		byte[] buffer = new byte[(int) record.sequenceBytes()];
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(record.sequenceOffset());
			raf.readFully(buffer);
		} finally {
			raf.close();
		}
		StringBuilder sequence = new StringBuilder(buffer.length);
		for (byte b : buffer) {
			char c = (char) b;
			if (Character.isLetter(c) || c == '*' || c == '-' || c == '.')
				sequence.append(c);
			else if (!Character.isWhitespace(c))
				throw new InvalidSequenceCharacterException("Invalid character '" + c + "' in sequence " + record.getDescriptionSB());
		}
		return sequence;
	}
}
