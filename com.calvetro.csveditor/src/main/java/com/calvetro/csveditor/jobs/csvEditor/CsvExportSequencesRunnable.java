/*
 * Extracts subsequences named in the editor's table from a FASTA file and writes them to a new
 * FASTA export file. It can also write a masked copy of the FASTA records. run parses the FASTA
 * file first, then indexes records and table rows by the MD5 hex of their names. extractSequences
 * then walks the distinct table names in order of first appearance. For each name it reads the
 * matching record's raw bytes with a RandomAccessFile and writes one header and sequence per
 * range. Both output names share the timestamp taken in the constructor.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.SequencePosition;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;
import com.calvetro.utils.FastaUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Point;

public class CsvExportSequencesRunnable implements IRunnableWithProgress {

	/**
	 * Table rows as lists of cell strings, taken from the editor when the runnable is built.
	 */
	private List<List<String>> model;
	private int nameColumnIndex;
	private int startColumnIndex;
	private int endColumnIndex;
	private File fastaFile;
	private File outputFolder;
	private boolean exportMasked;
	/**
	 * Column indices whose cell values are appended to each export header, each one prefixed by
	 * "|".
	 */
	private List<Integer> appendColumns;

	private FASTAReader fastaReader;
	/**
	 * timeMark is formatted once here, so the export file and the masked file always carry the
	 * same stamp.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	private String timeMark;
	private File fileExport;
	private File fileExportMasked;

	/**
	 * Both index lists are kept sorted by hash so Collections.binarySearch can find a name. Each
	 * SequencePosition gathers every row or record index that shares that hash.
	 */
	private List<SequencePosition> listFastaPosition;
	private List<SequencePosition> listModelPosition;

	public CsvExportSequencesRunnable(CSVEditor csvEditor, int nameColumnIndex, int startColumnIndex, int endColumIndex, File fastaFile, File outputFolder, boolean exportMasked, List<Integer> appendColumns) {
		this.nameColumnIndex = nameColumnIndex;
		this.startColumnIndex = startColumnIndex;
		this.endColumnIndex = endColumIndex;
		this.fastaFile = fastaFile;
		this.outputFolder = outputFolder;
		this.exportMasked = exportMasked;
		this.appendColumns = appendColumns;
		this.model = (List<List<String>>) csvEditor.getModel();
		timeMark = sdf.format(new Date());
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		// The reader must be parsed before indexFastaRecords asks it for records. A parse failure
		// reaches the caller as an InvocationTargetException.
		fastaReader = new FASTAReader(fastaFile);
		try {
			fastaReader.parse(true, new NullProgressMonitor());
		} catch (Exception e) {
			throw new InvocationTargetException(e);
		}
		indexFastaRecords();
		indexModel();

		fileExport = new File(outputFolder, "export_" + timeMark + ".fa");
		if (exportMasked)
			fileExportMasked = new File(outputFolder, "masked_" + timeMark + ".fa");
		extractSequences(monitor);
	}

	private void indexModel() {
		listModelPosition = new ArrayList<SequencePosition>();

		// Rows whose name cell is null or empty are skipped and never exported. Rows with the same
		// name share one entry, holding all their row indices in table order.
		for (int i = 0; i < model.size(); i++) {
			String key = model.get(i).get(nameColumnIndex);
			if (key != null && key.length() > 0) {
				String hash = DigestUtils.md5Hex(key);

				int res = Collections.binarySearch(listModelPosition, hash,
						new Comparator<Object>() {
							@Override
							public int compare(Object o1, Object o2) {
								return ((SequencePosition) o1).getHash().compareTo((String) o2);
							}
						});
				// On a miss, binarySearch returns minus the insertion point minus one. For
				// example, res = -3 gives index 2, which keeps the list sorted by hash.
				if (res >= 0)
					listModelPosition.get(res).addPosition(i);
				else
					listModelPosition.add(-res - 1, new SequencePosition(hash, i));
			}
		}
	}

	private void indexFastaRecords() {

		listFastaPosition = new ArrayList<SequencePosition>();
		try {
			List<FASTAFileRecord> listRecords = fastaReader.getFastaRecords();

			for (int i = 0; i < listRecords.size(); i++) {
				// Records are keyed by the MD5 of their full description line. Two records with
				// identical descriptions share one entry.
				String hash = DigestUtils.md5Hex(listRecords.get(i).getDescriptionSB().toString());

				int res = Collections.binarySearch(listFastaPosition, hash, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						return ((SequencePosition) o1).getHash().compareTo((String) o2);
					}
				});
				if (res >= 0)
					listFastaPosition.get(res).addPosition(i);
				else
					listFastaPosition.add(-res - 1, new SequencePosition(hash, i));
			}
		} catch (FastaReaderNotParsedException e) {
			e.printStackTrace();
		}
	}

	private Set<String> getModelCategories() {
		// Unlike indexModel, this keeps null and empty names as members of the set.
		Set<String> setCategories = new HashSet<String>();
		for (int i = 0; i < model.size(); i++) {
			setCategories.add(model.get(i).get(nameColumnIndex));
		}
		return setCategories;
	}

	public void extractSequences(IProgressMonitor monitor) throws InterruptedException {

		try {
			monitor.beginTask("Extract sequences", model.size());

			RandomAccessFile raf = new RandomAccessFile(fastaFile, "r");

			List<Integer> listFoundMaskedSequenceIndices = new ArrayList<Integer>();

			BufferedWriter writerExport = null;
			BufferedWriter writerMasked = null;

			try {
				writerExport = new BufferedWriter(new FileWriter(fileExport));
				if (exportMasked)
					writerMasked = new BufferedWriter(new FileWriter(fileExportMasked));

				// Re-sorting by each name's first row index makes the export follow table order.
				// After this, listModelPosition is no longer in hash order, so it must not be
				// binary-searched again.
				Collections.sort(listModelPosition, new Comparator<SequencePosition>() {
					@Override
					public int compare(SequencePosition o1, SequencePosition o2) {
						return o1.getPositions().get(0) - o2.getPositions().get(0);
					}
				});

				for (int i = 0; i < listModelPosition.size(); i++) {

					SequencePosition modelSP = listModelPosition.get(i);
					String hash = modelSP.getHash();
					List<Integer> listPositions = modelSP.getPositions();

					List<Point> listRanges = new ArrayList<Point>();
					String name = model.get(listPositions.get(0)).get(nameColumnIndex);
					List<String> appendTexts = new ArrayList<String>();

					for (int j = 0; j < listPositions.size(); j++) {
						String startText = model.get(listPositions.get(j)).get(startColumnIndex);
						String endText = model.get(listPositions.get(j)).get(endColumnIndex);

						if (startText != null && startText.length() > 0) {
							if (endText != null && endText.length() > 0) {
								try {
									// Cells are treated as 1-based inclusive positions and stored
									// 0-based. For example, "5" and "10" become Point(4, 9). A row
									// with a missing or non-numeric start or end adds no range.
									listRanges.add(new Point(Integer.parseInt(startText) - 1,
											Integer.parseInt(endText) - 1));
								} catch (Exception e) {
								}
							}
						}

						StringBuilder appendHeader = new StringBuilder();
						for (Integer ap : appendColumns) {
							appendHeader.append(
									"|" + model.get(listPositions.get(j)).get(ap));
						}
						// An append text is added only when this row just added a range. That way
						// appendTexts.get(p) stays paired with listRanges.get(p).
						if (appendTexts.size() < listRanges.size())
							appendTexts.add(appendHeader.toString());
					}

					// The table name must equal the whole FASTA description line for a match.
					// Names with no matching record are skipped without output.
					int res = Collections.binarySearch(listFastaPosition, DigestUtils.md5Hex(name),
							new Comparator<Object>() {
								@Override
								public int compare(Object o1, Object o2) {
									return ((SequencePosition) o1).getHash().compareTo((String) o2);
								}
							});
					if (res >= 0) {
						SequencePosition fastaSP = listFastaPosition.get(res);
						// When several records share the description, only the first one's
						// sequence is extracted.
						int seqIndex = fastaSP.getPositions().get(0);
						FASTAFileRecord matchingRecord = fastaReader.getFastaRecords().get(seqIndex);

						raf.seek(matchingRecord.sequenceOffset());
						// The buffer holds the record's raw sequence bytes, line breaks included.
						// getSubsequence strips them before cutting.
						byte[] buffer = new byte[(int) matchingRecord.sequenceBytes()];
						int charsRead = raf.read(buffer);

						if (charsRead != -1) {
							for (int p = 0; p < listRanges.size(); p++) {
								// Headers read ">name|start..end" followed by the appended column
								// values, with positions shown 1-based again.
								StringBuilder sh = new StringBuilder('>' +
										name + "|" +
										(listRanges.get(p).x + 1) + ".." +
										(listRanges.get(p).y + 1) +
										appendTexts.get(p));

								writerExport.append(sh.toString());
								writerExport.newLine();

								// The end is passed as y + 1 because getSubsequence treats its end
								// as exclusive. For example, Point(4, 9) yields residues 4 through
								// 9.
								writerExport.append(FastaUtils.formatSequence(getSubsequence(buffer, listRanges.get(p).x, listRanges.get(p).y + 1), 60));
								writerExport.newLine();
							}

							if (exportMasked && writerMasked != null) {
								// Every record index sharing this description is marked as found.
								// None of them is written again in the unmasked pass below.
								for (int p : fastaSP.getPositions()) {
									listFoundMaskedSequenceIndices.add(p);
								}

								writerMasked.append('>' + name);
								writerMasked.newLine();

								// The masked entry holds the whole record with all of this name's
								// ranges handed to FastaUtils.maskSequence with "N".
								writerMasked.append(FastaUtils.formatSequence(FastaUtils.maskSequence(buffer, listRanges, "N"), 60));
								writerMasked.newLine();
							}
						}
					}
					monitor.worked(1);
				}

				if (exportMasked && writerMasked != null) {
					// write out sequences which have not been found in the model
					Collections.sort(listFoundMaskedSequenceIndices);

					// Records never matched by a table name are copied unchanged into the masked
					// file. They follow the hash order of listFastaPosition, not their order in
					// the FASTA file.
					for (SequencePosition sp : listFastaPosition) {
						for (int p : sp.getPositions()) {
							int res = Collections.binarySearch(listFoundMaskedSequenceIndices, p,
									new Comparator<Integer>() {
										@Override
										public int compare(Integer o1, Integer o2) {
											return o1 - o2;
										}
									});

							if (res < 0) {
								FASTAFileRecord matchingRecord = fastaReader.getFastaRecords().get(p);

								raf.seek(matchingRecord.sequenceOffset());
								byte[] buffer = new byte[(int) matchingRecord.sequenceBytes()];
								int charsRead = raf.read(buffer);
								String name = matchingRecord.getDescriptionSB().toString();

								if (charsRead != -1) {
									writerMasked.append('>' + matchingRecord.getDescriptionSB().toString());
									writerMasked.newLine();

									writerMasked.append(FastaUtils.formatSequence(new String(buffer), 60));
									writerMasked.newLine();
								}
							}
						}
					}
				}

				// Cancellation is checked only once all output has been written.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			} finally {
				// The finally block closes the reader and both writers, even when writing fails.
				// Exceptions other than InterruptedException are rethrown wrapped in
				// RuntimeException.
				raf.close();
				if (writerExport != null)
					writerExport.close();
				if (writerMasked != null)
					writerMasked.close();

				monitor.done();
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts only characters that are not line breaks, and keeps those whose count falls in
	 * [start, end). For example, "ACG\nTTA" with start 2 and end 5 gives "GTT".
	 */
	private String getSubsequence(byte[] byteSequence, int start, int end) {
		StringBuilder builder = new StringBuilder();
		String sequence = new String(byteSequence);

		int charCount = 0;
		for (int i = 0; i < sequence.length(); i++) {
			char currentChar = sequence.charAt(i);

			if (currentChar == '\n' || currentChar == '\r')
				continue;

			if (charCount >= start && charCount < end) {
				builder.append(currentChar);
			}
			charCount++;
		}

		return builder.toString();
	}

}
