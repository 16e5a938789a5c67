/*
 * Copies from a FASTA file the sequences whose header names match rows of the editor's model. Each
 * is written under a header built from chosen CSV columns and, after trimSequences, cut to a range
 * read from two columns and rewrapped. exportMatchingRecords first maps each eligible row's
 * rebuilt name to its annotation and range, then streams the FASTA file once, collecting lines
 * after each matching header. A collected sequence is written when the next matching header
 * appears, and once more after the last line.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvExportRelatedFastaRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;
	private File fastaFile;
	private File outputFile;
	private static final char FASTA_START_CHAR = '>';
	private int[] csvColumnIndices;
	private String glue;
	private boolean trim = false;
	private int trimStartColIndex = -1;
	private int trimEndColIndex = -1;
	private int[] fastaColumnIndices;
	private String fastaSeparator;
	private List<String> listMatchingNames;

	/**
	 * Holds the header text written for a matched sequence and its 1-based inclusive range, with
	 * -1 for a missing range.
	 */
	protected class CsvAnnotation {
		private String annotation;
		private int start = 0;
		private int end = 0;

		public CsvAnnotation(String annotation, int start, int end) {
			this.annotation = annotation;
			this.start = start;
			this.end = end;
		}

		public String getAnnotation() {
			return annotation;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

	}

	public CsvExportRelatedFastaRunnable(CSVEditor csvEditor, File fastaFile, int[] csvColumnIndices, String glue, int[] fastaColumnIndices, String fastaSeparator, List<String> listMatchingNames, File outputFile) {
		this.csvEditor = csvEditor;
		this.fastaFile = fastaFile;
		this.outputFile = outputFile;
		this.csvColumnIndices = csvColumnIndices;
		this.glue = glue;
		this.fastaColumnIndices = fastaColumnIndices;
		this.fastaSeparator = fastaSeparator;
		this.listMatchingNames = listMatchingNames;
	}

	public CsvExportRelatedFastaRunnable(CSVEditor csvEditor, File fastaFile, int[] csvColumnIndices, String glue, int[] fastaColumnIndices, String fastaSeparator, File outputFile) {
		this.csvEditor = csvEditor;
		this.fastaFile = fastaFile;
		this.outputFile = outputFile;
		this.csvColumnIndices = csvColumnIndices;
		this.glue = glue;
		this.fastaColumnIndices = fastaColumnIndices;
		this.fastaSeparator = fastaSeparator;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			exportMatchingRecords();
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		}
	}

	/**
	 * Must be called before run; the two indices are model column indices, read without any shift.
	 */
	public void trimSequences(int startColIndex, int endColIndex) {
		this.trim = true;
		this.trimStartColIndex = startColIndex;
		this.trimEndColIndex = endColIndex;
	}

	private void exportMatchingRecords() throws IOException {
		// Keyed by the rebuilt FASTA name; if two rows give the same name, the later row's
		// annotation and range replace the earlier.
		Map<String, CsvAnnotation> mapCSVNames = new TreeMap<String, CsvAnnotation>();

		for (List<String> row : (List<List<String>>) this.csvEditor.getModel()) {
			// Only rows whose first model cell is exactly "1" are exported.
			if (row.get(0).equals("1")) {
				String sequenceName = buildSequenceName(row);

				// listMatchingNames must be sorted in natural String order for the binary search
				// in the next branch.
				if (this.listMatchingNames != null && (this.listMatchingNames == null || this.listMatchingNames.size() <= 0)) {
					// nothing to do
				} else if (this.listMatchingNames != null && Collections.binarySearch(this.listMatchingNames, sequenceName) < 0) {
					// nothing to do
				} else {
					String annotation = getAnnotation(row);
					int startPosition = -1;
					int endPosition = -1;
					// Without trimSequences both indices are -1, so get throws and the positions
					// fall back to -1; a non-numeric cell does the same.
					try {
						startPosition = Integer.parseInt(row.get(this.trimStartColIndex));
						// Together with trimSequence's start - 1, a CSV start of 3 and end of 6
						// keep sequence positions 3 to 6.
						endPosition = Integer.parseInt(row.get(this.trimEndColIndex));
					} catch (Exception ex) {
						startPosition = -1;
						endPosition = -1;
					}
					CsvAnnotation csvAnnotation = new CsvAnnotation(annotation, startPosition, endPosition);

					mapCSVNames.put(sequenceName, csvAnnotation);
				}
			}
		}

		BufferedReader reader = new BufferedReader(new FileReader(fastaFile));
		BufferedWriter writer;
		try {
			// If the writer cannot be opened, the reader is closed before the error is rethrown.
			writer = new BufferedWriter(new FileWriter(outputFile));
		} catch (IOException e) {
			reader.close();
			throw e;
		}
		try {
			String line;
			StringBuilder builderSequence = null;
			String lastSequenceName = null;
			String lineName;
			boolean writeSequence = false;

			while ((line = reader.readLine()) != null) {
				if (!line.isEmpty()) {
					if (line.charAt(0) == FASTA_START_CHAR) {
						lineName = line.substring(1);

						// The whole header text after the marker must equal the rebuilt name, so a
						// header with extra description words does not match.
						if (mapCSVNames.containsKey(lineName)) {
							writeSequence = true;

							// A new matching header ends the previous match, which is written out
							// before its builder is replaced.
							if (lastSequenceName != null) {
								writeSequenceToFile(writer, mapCSVNames.get(lastSequenceName), builderSequence);
							}
							lastSequenceName = lineName;

							// Create a new Builder to store the sequence
							builderSequence = new StringBuilder();
						} else {
							// Lines after a non-matching header are skipped, not appended to the
							// previous sequence.
							writeSequence = false;
						}
					} else {
						if (writeSequence) {
							builderSequence.append(line);
							// Each line keeps a newline, so an untrimmed sequence is written with
							// its source line breaks, minus empty lines.
							builderSequence.append("\n");
						}
					}
				}
			}

			// The StringBuilder will never by null on this block
			if (lastSequenceName != null) {
				writeSequenceToFile(writer, mapCSVNames.get(lastSequenceName), builderSequence);
			}
		} finally {
			reader.close();
			writer.close();
		}

	}

	private void writeSequenceToFile(BufferedWriter writer, CsvAnnotation csvAnnotation, StringBuilder builderSequence) throws IOException {
		writer.append(">" + csvAnnotation.getAnnotation());
		writer.append("\n");
		// When trimming, a record without a parsed range gets only its header line and no
		// sequence.
		if (this.trim) {
			if (csvAnnotation.getStart() != -1 && csvAnnotation.getEnd() != -1) {
				writer.append(trimSequence(builderSequence.toString(), csvAnnotation.getStart(), csvAnnotation.getEnd(), 100));
				writer.append("\n");
			}
		} else {
			writer.append(builderSequence.toString());
		}
	}

	private String buildSequenceName(List<String> row) {
		List<String> listParts = new ArrayList<String>();
		// Every index is shifted by 2 into the model row.
		listParts.add(row.get(this.fastaColumnIndices[0] + 2));
		for (int i = 1; i < this.fastaColumnIndices.length; i++) {
			listParts.add(row.get(fastaColumnIndices[i] + 2));
		}
		return StringUtils.join(listParts, this.fastaSeparator);
	}

	private String getAnnotation(List<String> row) {
		List<String> buffer = new ArrayList<String>();
		// These indices address the model row directly, without the shift of two used for the
		// name.
		for (int c : this.csvColumnIndices) {
			buffer.add(row.get(c));
		}
		return StringUtils.join(buffer, this.glue);
	}

	private String trimSequence(String sequence, int start, int end, int blockSize) {
		sequence = sequence.replace("\r", "");
		sequence = sequence.replace("\n", "");
		// Only the end is clamped: with ACGTACGT, start 3 and end 20, end becomes 8 and the result
		// is GTACGT.
		if (end > sequence.length()) {
			end = sequence.length();
		}
		if (blockSize != -1) {
			return blockSequence(sequence.substring(start - 1, end), blockSize);
		} else {
			return sequence.substring(start - 1, end);
		}
	}

	private String blockSequence(String sequence, int blockSize) {
		StringBuilder builder = new StringBuilder();
		int lineCounter = 0;
		int originalSeqLen = sequence.length();
		char c;

		for (int i = 0; i < originalSeqLen; i++) {
			c = sequence.charAt(i);

			if ((c == '\n') || (c == '\r') || (c == ' ')) {
				continue;
			}

			// Whitespace is not counted, so 250 bases with block size 100 become lines of 100, 100
			// and 50 with no trailing newline; writeSequenceToFile adds it.
			if (lineCounter > 0 && ((lineCounter % blockSize) == 0)) {
				builder.append("\n");
			}
			builder.append(c);

			lineCounter++;
		}
		return builder.toString();
	}
}
