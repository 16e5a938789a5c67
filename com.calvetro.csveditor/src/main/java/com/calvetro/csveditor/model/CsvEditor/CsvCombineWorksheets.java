/*
 * Joins two CSV worksheets on a key column: each master row gets selected columns from the related
 * row whose key text equals its own. combine runs a fixed sequence. Master keys are read into
 * WorksheetRelation records, and related keys are binary-searched against them to fill in related
 * line numbers. The master selection is then written to outputPath and the character offset of
 * every related line is collected. Each exported master line is extended with its related fields
 * into the temp combineFile, which is finally copied over outputPath. One relation list is shared
 * and re-sorted along the way: by key text for searching and by master line number for writing.
 */
package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.e3utils.WorkspaceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;

public class CsvCombineWorksheets {

	private final boolean DEBUG = true;
	/**
	 * Separates the output fields; input lines are split by the separator CSVUtils detects in
	 * each input.
	 */
	private final char FIELD_SEPARATOR = ';';
	private final char FIELD_DELIMITER = '\"';
	/**
	 * Capacity of both the byte buffer and each per-read char buffer in parseRelatedWorksheet.
	 */
	private final int BUFFER_SIZE = 512 * 1024;
	private String worksheetMaster;
	private String worksheetRelated;
	/**
	 * Temporary file created in combine, filled by exportRelatedSelection and copied onto the
	 * output path by replaceTemp.
	 */
	private File combineFile;

	/**
	 * worksheet1 is the master file path and worksheet2 the related file path; neither file is
	 * read until combine runs.
	 */
	public CsvCombineWorksheets(String worksheet1, String worksheet2) {
		worksheetMaster = worksheet1;
		worksheetRelated = worksheet2;
	}

	/**
	 * Returns a Point whose x is the number of non-blank master data rows and whose y is the
	 * number of those rows with no related match, or -1 when writing the combined rows failed; any
	 * other exception is printed and null is returned. The index arguments are zero-based column
	 * positions, the selections list the columns to copy, and columnNames becomes the output
	 * header.
	 */
	public Point combine(int masterIndex, int relatedIndex, int[] masterSelection, int[] relatedSelection,
			boolean masterHasHeader, boolean relatedHasHeader, String outputPath, String[] columnNames) {
		int totalCounter = 0;
		int notFoundCounter = 0;
		try {
			combineFile = File.createTempFile("combine", ".csv");
			List<WorksheetRelation> relations = getMasterFileIndices(masterIndex, masterHasHeader);
			totalCounter = relations.size();
			// Must follow getMasterFileIndices, because the related search only fills in
			// indexRelated on entries that already exist.
			relations = getRelatedIndices(relatedIndex, relatedHasHeader, relations);
			List<WorksheetRelation> relationsFiltered = relations;

			// outputPath is written here first; exportRelatedSelection reads it back as the start
			// of every output line.
			exportMasterSelectionAll(relationsFiltered, masterIndex, masterHasHeader, masterSelection, outputPath);

			List<LineOffset> listOffsets = parseRelatedWorksheet(worksheetRelated, relatedHasHeader);

			notFoundCounter = exportRelatedSelection(outputPath, worksheetRelated, relationsFiltered, listOffsets,
					relatedIndex, relatedHasHeader, relatedSelection, combineFile.getAbsolutePath(), columnNames);

			if (notFoundCounter == -1) {
				MessageDialog.openWarning(WorkspaceUtils.getShell(), "Combine worksheets",
						"Failed combining worksheets");
			} else {
				// outputPath is overwritten with the combined temp file only when the related
				// export returned a count rather than -1.
				if (!replaceTemp(outputPath, combineFile.getAbsolutePath())) {
					MessageDialog.openWarning(WorkspaceUtils.getShell(), "Combine worksheets",
							"Failed combining worksheets");
				}
			}
			return new Point(totalCounter, notFoundCounter);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keeps, in a new list and in their current order, the relations that found a related line.
	 */
	private List<WorksheetRelation> filterNotAsociatedInMaster(List<WorksheetRelation> relations) {
		List<WorksheetRelation> relationsFiltered = new ArrayList<WorksheetRelation>();
		try {
			for (int i = 0; i < relations.size(); i++) {
				if (relations.get(i).getIndexRelated() != -1)
					relationsFiltered.add(relations.get(i));
			}
			return relationsFiltered;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return relationsFiltered;
	}

	/**
	 * Copies the temp file line by line onto destinationFile, so each line ends with the platform
	 * line separator; returns false if any read or write throws.
	 */
	private boolean replaceTemp(String destinationFile, String tempFile) {
		try {
			BufferedReader bReader = new BufferedReader(new FileReader(tempFile));
			BufferedWriter bWriter = null;
			try {
				bWriter = new BufferedWriter(new FileWriter(destinationFile));
				String line;

				while ((line = bReader.readLine()) != null) {
					bWriter.append(line);
					bWriter.newLine();
				}
				return true;
			} finally {
				bReader.close();
				if (bWriter != null)
					bWriter.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns, for each line of the related file, the zero-based character offset of its first
	 * character. Characters are decoded with the platform default charset, as FileReader does, so
	 * the offsets can later be handed to BufferedReader.skip. Blank lines get entries too. With a
	 * header, the header gets none and the rest are numbered from 0. Example without header:
	 * "a;b\r\nc;d\n" gives (0, 0) and (1, 5); the final newline adds no entry because no character
	 * follows it.
	 */
	private List<LineOffset> parseRelatedWorksheet(String worksheetRelated, boolean relatedHasHeader) {

		// Set up CSV reading stuff
		String encoding = System.getProperty("file.encoding");
		Charset fileCharset = Charset.forName(encoding);

		long fileCharOffset = 0;
		boolean lineStart = true;
		// So that the first character of the file counts as a line start
		char c = '\n';

		List<LineOffset> listOffsets = new ArrayList<LineOffset>();

		int lineCount = 0;

		try {
			FileChannel inFC = new FileInputStream(worksheetRelated).getChannel();
			ByteBuffer bBuffer = (ByteBuffer.allocate(BUFFER_SIZE));
			try {
				CharsetDecoder decoder = fileCharset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
						.onUnmappableCharacter(CodingErrorAction.REPLACE);
				while (inFC.read(bBuffer) != -1) {
					bBuffer.flip();
					CharBuffer cBuffer = CharBuffer.allocate(BUFFER_SIZE);
					// endOfInput is false, so bytes of a character split across two reads stay in
					// bBuffer after compact and are decoded with the next read.
					decoder.decode(bBuffer, cBuffer, false);
					cBuffer.flip();
					bBuffer.compact();
					while (cBuffer.hasRemaining()) {
						char previousChar = c;
						c = cBuffer.get();
						fileCharOffset += 1;
						// A line starts at the character after a lone '\r' or after '\n'; the '\n'
						// of a "\r\n" pair is not a start itself, so CRLF and LF files yield the
						// same line numbering.
						if (previousChar == '\r' && c == '\n') {
							lineStart = false;
						} else if (previousChar == '\r' && c != '\n') {
							lineStart = true;
						} else if (previousChar == '\n') {
							lineStart = true;
						} else if (previousChar != '\r' && previousChar != '\n') {
							lineStart = false;
						}
						if (lineStart) {
							if (relatedHasHeader && lineCount == 0) {
								lineCount++;
								continue;
							} else {
								if (relatedHasHeader) {
									// fileCharOffset was already advanced past c, so subtracting 1
									// gives the offset of c itself.
									listOffsets.add(new LineOffset(lineCount - 1, fileCharOffset - 1));
								} else {
									listOffsets.add(new LineOffset(lineCount, fileCharOffset - 1));
								}
								lineCount++;
							}
						}
					}
				}
			} finally {
				inFC.close();
			}
		} catch (Exception e) {
			// On error the offsets gathered so far are returned.
			e.printStackTrace();
		}
		return listOffsets;
	}

	/**
	 * Reads the exported master file and writes to combineFile the columnNames header, then each
	 * master data line followed by the selected related fields. Returns the count of master rows
	 * without a match, or -1 on any exception.
	 */
	private int exportRelatedSelection(String exported, String worksheetRelated, List<WorksheetRelation> relations,
			List<LineOffset> offsets, int relatedIndex, boolean relatedHasHeader, int[] relatedSelection,
			String outputPath, String[] columnNames) {
		int notFoundCounter = 0;
		try {
			// relations.get(lineCounter) below must be the relation of the lineCounter-th exported
			// data row; master indices run 0, 1, 2 over non-blank rows, the same order in which
			// exportMasterSelectionAll writes them.
			Collections.sort(relations, new Comparator<WorksheetRelation>() {
				@Override
				public int compare(WorksheetRelation arg0, WorksheetRelation arg1) {
					return arg0.getIndexMaster() - arg1.getIndexMaster();
				}
			});

			// Offsets are numbered consecutively from 0, so after sorting a list position equals
			// the related line index.
			Collections.sort(offsets, new Comparator<LineOffset>() {
				@Override
				public int compare(LineOffset o1, LineOffset o2) {
					return o1.getLineIndex() - o2.getLineIndex();
				}
			});

			BufferedReader bReaderMaster = new BufferedReader(new FileReader(exported));
			BufferedReader bReaderRelated = null;
			BufferedWriter bWriterTemp = null;
			try {
				bReaderRelated = new BufferedReader(new FileReader(worksheetRelated));
				bWriterTemp = new BufferedWriter(new FileWriter(combineFile.getAbsolutePath()));

				// The read-ahead limit is the file's byte length so that reset can rewind to the
				// start after any skip and readLine.
				bReaderRelated.mark((int) new File(worksheetRelated).length());

				char relatedSeparator = CSVUtils.autodetectSeparator(worksheetRelated);
				char relatedDelimiter = CSVUtils.autodetectDelimiter(worksheetRelated, relatedSeparator);

				for (int i = 0; i < columnNames.length; i++) {
					// Each exported master line already ends in the separator, so names and later
					// related fields are joined the same way.
					bWriterTemp.append("\"" + columnNames[i] + "\"" + FIELD_SEPARATOR);
				}
				if (columnNames.length > 0)
					bWriterTemp.newLine();

				int lineCounter = 0;
				int relatedLineIndex;
				String line;

				// Skip the first line of the exported master file
				bReaderMaster.readLine();

				while ((line = bReaderMaster.readLine()) != null) {

					bWriterTemp.append(line);

					relatedLineIndex = relations.get(lineCounter).getIndexRelated();

					if (relatedLineIndex == -1) {
						notFoundCounter++;
						// Add empty values
						for (int i = 0; i < relatedSelection.length; i++) {
							bWriterTemp.append("\"\"" + FIELD_SEPARATOR);
						}
					} else {
						// Rewinding to the start and then skipping off characters puts the reader
						// at the first character of the matched related line.
						long off = offsets.get(relatedLineIndex).getOffset();

						bReaderRelated.reset();
						bReaderRelated.skip((int) off);

						String lineRelated = bReaderRelated.readLine();

						// If readLine returns null, no related fields are appended for this row.
						if (lineRelated != null) {
							// Add selected values
							StringBuilder sBuilder = new StringBuilder();
							for (int columnIndex : relatedSelection) {
								// With a detected delimiter of 'N', the separator-only parser is
								// used.
								if (relatedDelimiter == 'N') {
									sBuilder.append("\""
											+ getColumnText(lineRelated, columnIndex, relatedSeparator) + "\""
											+ FIELD_SEPARATOR);
								} else {
									sBuilder.append("\""
											+ getColumnText(lineRelated, columnIndex, relatedSeparator, relatedDelimiter)
											+ "\"" + FIELD_SEPARATOR);
								}
							}
							bWriterTemp.append(sBuilder.toString());
						}
					}
					bWriterTemp.newLine();
					lineCounter++;
				}
				return notFoundCounter;
			} finally {
				bReaderMaster.close();
				if (bReaderRelated != null)
					bReaderRelated.close();
				if (bWriterTemp != null)
					bWriterTemp.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Writes every non-blank master line as the key column followed by the selected columns, each
	 * quoted and ending in ';'. A header line, if present, is written like any other row. That is
	 * why exportRelatedSelection drops the first line; without a header an empty first line is
	 * written instead. Errors are printed and rethrown unchecked.
	 */
	private void exportMasterSelectionAll(List<WorksheetRelation> relations, int masterIndex, boolean masterHasHeader,
			int[] masterSelection, String outputPath) {

		try {
			Collections.sort(relations, new Comparator<WorksheetRelation>() {
				@Override
				public int compare(WorksheetRelation arg0, WorksheetRelation arg1) {
					return arg0.getIndexMaster() - arg1.getIndexMaster();
				}
			});

			BufferedReader bReader = new BufferedReader(new FileReader(worksheetMaster));
			BufferedWriter bWriter = null;
			try {
				bWriter = new BufferedWriter(new FileWriter(outputPath));
				if (!masterHasHeader)
					bWriter.append("\n");
				String line = null;
				StringBuilder sBuilder = new StringBuilder();
				char masterSeparator = CSVUtils.autodetectSeparator(worksheetMaster);
				char masterDelimiter = CSVUtils.autodetectDelimiter(worksheetMaster, masterSeparator);

				while ((line = bReader.readLine()) != null) {
					sBuilder = new StringBuilder();
					if (!line.trim().isEmpty()) {
						// Add key column
						sBuilder.append('"');
						if (masterDelimiter == 'N') {

							sBuilder.append(getColumnText(line, masterIndex, masterSeparator));
						} else
							sBuilder.append(getColumnText(line, masterIndex, masterSeparator, masterDelimiter));
						sBuilder.append('"');
						sBuilder.append(FIELD_SEPARATOR);

						// Add selected columns
						for (int columnIndex : masterSelection) {
							sBuilder.append('"');
							if (masterDelimiter == 'N')
								sBuilder.append(getColumnText(line, columnIndex, masterSeparator));
							else
								sBuilder.append(
										getColumnText(line, columnIndex, masterSeparator, masterDelimiter));
							sBuilder.append('"');
							sBuilder.append(FIELD_SEPARATOR);
						}
						sBuilder.append("\n");
						bWriter.append(sBuilder.toString());
					}
				}
			} finally {
				bReader.close();
				if (bWriter != null)
					bWriter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns one relation per non-blank master data line, holding its key text and indexRelated
	 * -1. Blank lines are skipped before counting, so master index n is the n-th non-blank data
	 * row, matching the row order of the exported file. With a header, the first non-blank line is
	 * the header. Any exception returns null, which combine's size call turns into its own null
	 * result.
	 */
	private List<WorksheetRelation> getMasterFileIndices(int masterIndex, boolean hasHeader) {
		try {
			List<WorksheetRelation> relations = new ArrayList<WorksheetRelation>();
			BufferedReader bReader = new BufferedReader(new FileReader(worksheetMaster));
			try {
				char separator = CSVUtils.autodetectSeparator(worksheetMaster);
				char delimiter = CSVUtils.autodetectDelimiter(worksheetMaster, separator);

				String line;
				int lineCount = 0;

				while ((line = bReader.readLine()) != null) {

					if (line.trim().isEmpty()) {
						continue;
					}
					if (hasHeader && lineCount == 0) {
						lineCount++;
						continue;
					}
					if (hasHeader) {
						if (delimiter == 'N') {
							relations.add(new WorksheetRelation(lineCount - 1,
									getColumnText(line, masterIndex, separator), -1));
						} else {
							relations.add(new WorksheetRelation(lineCount - 1,
									getColumnText(line, masterIndex, separator, delimiter), -1));
						}

					} else {
						if (delimiter == 'N') {

							relations.add(new WorksheetRelation(lineCount,
									getColumnText(line, masterIndex, separator), -1));
						} else {
							relations.add(new WorksheetRelation(lineCount,
									getColumnText(line, masterIndex, separator, delimiter), -1));
						}
					}
					lineCount++;
				}
				return relations;
			} finally {
				bReader.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sorts by master key text so each related key can be binary-searched. With duplicate master
	 * keys, only one of them receives the match. When several related lines share a key, the last
	 * one read wins. Related line numbers count blank lines, as the offsets do, and skip the header.
	 */
	private List<WorksheetRelation> getRelatedIndices(int relatedIndex, boolean hasHeader,
			List<WorksheetRelation> relations) {
		try {
			WorksheetValueComparator wvComparator = new WorksheetValueComparator();
			Collections.sort(relations, new Comparator<WorksheetRelation>() {
				@Override
				public int compare(WorksheetRelation o1, WorksheetRelation o2) {
					return o1.getTextMaster().compareTo(o2.getTextMaster());
				}
			});

			BufferedReader bReader = new BufferedReader(new FileReader(worksheetRelated));
			try {
				char separator = CSVUtils.autodetectSeparator(worksheetRelated);
				char delimiter = CSVUtils.autodetectDelimiter(worksheetRelated, separator);

				String line;
				int lineCount = 0;
				int res;
				while ((line = bReader.readLine()) != null) {
					if (line.trim().isEmpty()) {
						lineCount++;
						continue;
					}
					if (hasHeader && lineCount == 0) {
						lineCount++;
						continue;
					}
					res = -1;

					// A related key that is absent from the master gives a negative result and
					// changes nothing.
					if (delimiter == 'N')
						res = Collections.binarySearch(relations,
								getColumnText(line, relatedIndex, separator), wvComparator);
					else
						res = Collections.binarySearch(relations,
								getColumnText(line, relatedIndex, separator, delimiter),
								wvComparator);

					if (res >= 0) {
						if (hasHeader)
							relations.get(res).setIndexRelated(lineCount - 1);
						else
							relations.get(res).setIndexRelated(lineCount);
					}
					lineCount++;
				}
				return relations;
			} finally {
				bReader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The field count advances only when a delimiter closes, not at separators. Separators are
	 * kept only inside an open delimiter of the wanted field, and the loop stops once the count
	 * passes index. Example with ';' and '"': for "a";"b;c" at index 1, closing "a" sets the count
	 * to 1, the outer ';' is dropped and b;c is collected.
	 */
	private String getColumnText(String line, int index, char fieldSeparator, char fieldDelimiter) {
		StringBuilder sBuilder = new StringBuilder();
		boolean delimiterOpen = false;
		int fieldCounter = 0;

		for (int i = 0; i < line.length() && fieldCounter <= index; i++) {

			if (line.charAt(i) == fieldDelimiter) {
				if (delimiterOpen) {
					delimiterOpen = false;
					fieldCounter++;
				} else
					delimiterOpen = true;
			} else if (line.charAt(i) == fieldSeparator) {
				// If the separator appears inside quotes, the char is added.
				if (delimiterOpen && fieldCounter == index)
					sBuilder.append(line.charAt(i));
			} else if (fieldCounter == index)
				sBuilder.append(line.charAt(i));
		}

		return sBuilder.toString();
	}
	
	/**
	 * Counts separators outside double quotes to reach field index and returns that field's
	 * characters without the quotes. A quote preceded by a backslash does not toggle quoting, and
	 * the backslash is kept. Example with ';': x;"y;z";w at index 1 gives y;z. The first character
	 * is handled separately only because it has no preceding character to check.
	 */
	private String getColumnText(String line, int index, char fieldSeparator) {
		StringBuilder sBuilder = new StringBuilder();

		int fieldCounter = 0;
		boolean delimiterOpen = false;

		for (int i = 0; i < line.length() && fieldCounter <= index; i++) {
			if (i == 0) {
				if (line.charAt(i) == '\"') {
					if (delimiterOpen)
						delimiterOpen = false;
					else
						delimiterOpen = true;
				}
				if (line.charAt(i) == fieldSeparator && ! delimiterOpen) {
					fieldCounter++;
				} else if (fieldCounter == index) {
					if (line.charAt(i) != '\"') {
						sBuilder.append(line.charAt(i));
					}
				}
			} else {
				if (line.charAt(i) == '\"' && line.charAt(i-1) != '\\') {
					if (delimiterOpen)
						delimiterOpen = false;
					else
						delimiterOpen = true;
				}
				if (line.charAt(i) == fieldSeparator && ! delimiterOpen) {
					fieldCounter++;
				} else if (fieldCounter == index) {
					if (line.charAt(i) != '\"') {
						sBuilder.append(line.charAt(i));
					}
				}
			}
			
		}
		
		return sBuilder.toString();
	}

	/**
	 * Compares a relation's master text with a String key. Collections.binarySearch passes the
	 * list element first and the key second. The order matches the sort in getRelatedIndices.
	 */
	class WorksheetValueComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			return ((WorksheetRelation) o1).getTextMaster().compareTo((String) o2);
		}
	}
}
