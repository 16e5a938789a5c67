/*
 * Reads a CSV of alignment hits and a FASTA file, and labels each CSV row as full-length, partial
 * or related domain using two coverage ratios. For each row it exports that row's FASTA sequence
 * whole, clipped to the hit coordinates, or extended out to the nearest in-frame start and stop
 * codons. run opens the FASTA file for random access and three writers in the output folder, then
 * calls parseCsvFile (which also writes the output CSV header), parseFastaFile and scanModel in
 * that order. The FASTA records are kept sorted by description so that getFullSequence and
 * trimSequence can binary-search them by each row's name and read the bytes straight from the
 * file. Output goes to trimmed.fasta, trimmed.csv (input columns plus an annotation) and log.csv
 * (index, name, both ratios, annotation).
 */
package com.calvetro.sequenceTrimmer;

import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class SequenceTrimmer {

	private File inputFasta;
	private File inputCsv;
	private File outputDir;

	/**
	 * Zero-based CSV columns holding the query and hit coverage values; they are read as floats
	 * with a decimal comma accepted, and validate rejects negative indices.
	 */
	private int hspQueryIndex;
	private int hspHitIndex;

	/**
	 * Thresholds compared with r1 and r2 in scanModel; validate requires each to lie between 0 and
	 * 100 inclusive.
	 */
	private float hspRatio1 = 0;
	private float hspRatio2 = 0;

	/**
	 * Zero-based CSV columns for the FASTA record name and the 1-based hit start, end and frame.
	 */
	private int nameIndex;
	private int queryStartIndex;
	private int queryEndIndex;
	private int queryFrameIndex;

	private boolean verbose = false;
	private boolean negativeFrameAlreadyReversed = false; // False, the match (sequence in the csv) is the original sequence and not the reversed complement one.

	public static final String LABEL_FULL_LENGTH = "Full-length cDNA";
	public static final String LABEL_PARTIAL_SEQUENCE = "Partial sequence";
	public static final String LABEL_RELATED_DOMAIN = "Related domain";

	public static final int OPTION_1 = 1;
	public static final int OPTION_2 = 2;

	/**
	 * Codon size used by the end checks in hasStartAndStop and to step past a stop codon in
	 * getStartingEnd.
	 */
	private final int CODON_LENGTH = 3;

	/**
	 * Rows of the input CSV; fastaRecords is the FASTA index sorted by description, and raf is the
	 * open FASTA file from which sequence bytes are read at each record's offset.
	 */
	private List<List<String>> csvModel;
	private List<FASTAFileRecord> fastaRecords;
	private RandomAccessFile raf;

	/**
	 * Opened in run before any parsing, because parseCsvFile already writes the header row to
	 * writerCsv.
	 */
	private BufferedWriter writerFasta;
	private BufferedWriter writerCsv;
	private BufferedWriter writerLog;

	/**
	 * Every output field is wrapped in DELIMITER and fields are joined by SEPARATOR, e.g.
	 * "name";"72.0".
	 */
	private final char SEPARATOR = ';';
	private final char DELIMITER = '\"';
	/**
	 * Formats the 1-based row number in the log with grouping, e.g. 1234 becomes 1,234 in locales
	 * that group with a comma.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");

	/**
	 * Operation applied to rows of each class: a TRIM_ mode calls trimSequence, a CLIP_ mode calls
	 * clipSequence, and anything else exports the full sequence.
	 */
	private SequenceTrimmerOperations operationFull;
	private SequenceTrimmerOperations operationPartial;
	private SequenceTrimmerOperations operationRelated;

	/**
	 * OPTION_1 derives r1 and r2 from both coverages; any other value uses the hit coverage for
	 * both.
	 */
	private int option = OPTION_1;

	/**
	 * Codons in both orientations, read only by hasStartAndStop; the codon finders further down
	 * test the letters inline.
	 */
	private final String START_CODON_FORWARD = "ATG";
	private final String START_CODON_REVERSE = "CAT";
	private final String[] END_CODON_FORWARD = { "TAG", "TAA", "TGA" };
	private final String[] END_CODON_REVERSE = { "ATC", "TTA", "TCA" };
	
	/**
	 * Annotation written to trimmed.csv for rows whose processing raised an exception.
	 */
	private final String NOT_AVAILABLE = "N/A";
	
	/**
	 * When true, a trimmed sequence anchored by neither an ATG nor an upstream stop starts at
	 * offset frame minus one.
	 */
	private boolean keepFrame = false;
	
	public SequenceTrimmer() {

	}

	/**
	 * Runs getTrimmedSequenceReverse on a fixed sample with frame -1 and prints the sequence, its
	 * complement and the result; the swap below runs only when the end coordinate is below the
	 * start.
	 */
	public static void main(String[] args) {
		SequenceTrimmer trimmer = new SequenceTrimmer();
		String sequence = "AAGCAGTGGTATCAACGCAGAGTACTTTTTTTTTAACAGAAGTCTGACTCAAGAAATATTCCCAGTGTGGTGTAGAAGCATTTTACAGTCATGGAAAACTCTAAAAAATTGTGCTAAACCTGCTAAACACACCAAACTCAACTTAACTGGAGTAAAATTGCTCTTGAAATATTTATGTCAACAAAATTGTTAAAGAATTTTGAATTTTGAGTCACTTTGGGCCAGTGCAACAAGATGTAATCACAATATTAAAGTACAATAAAATATCTGGCTCTTTACCTGCTAAACGCTCTCTGGGTCTGTCAGTAGTTTGATGCTGGGCAGGCAGCGTACAGTGACTTTATTAAAGCTAGTTGTCTGAAAACAGCTGCCTGCTGCTGCTGGAAACGAGGCTGAGTTATAAAACCAATCAATGCTCTAAACGAGGCTAAAATGCTCCGTAGAGCTGAAGGGAAAAAGTTGGGTGAATTCTTTGTGGGTTTGACCCTATTAGTGCCCCCTTTCCCATTTCACATAATCAATTGGTCCATTGTTAATATAAAAAATTATTTATTAGTGCAGCTTTAAATAGTATCACAATATATCAACTATTGGATGCTGCAATTGAAAATCCTTACTTATGGGTGATAACTTGATGAAAGTCGGCATTAAAAGGCACATCTCACGGTGATCAGTGTACACATGGTGGAAATAACACAAATAATCTGCTTTTTTATACAACTTTCAATTGAGGAAGATTTAGCAGACTCACCACAGACAAGTGTCCGTTCTAGCTTTGGCCACCAGTAGTTCTGATCCGGGCGTGAGTCATATGATCCCATCTTTCCCCTCTCGACCACCTGTAAACTTTATACTGGAGGAGGAACACAGGGATAGTCAGACACATCCTTCTGCTTTTTACCACTTTCTACCTGT";
		System.out.println("Sequence("+sequence.length()+"):\n"+sequence);
		System.out.println("complement:\n"+trimmer.complementary(sequence));
		
		int queryStart = 769;
		int queryEnd = 852;
		int queryFrame = -1;
		
		int sPos = queryStart;
		int ePos = queryEnd;
		
		if (ePos<sPos) {
			sPos = queryEnd;
			ePos = queryStart;
			System.out.println("invertir");
		}
		
		String trimmed = "";
		if (queryFrame<0) {
			trimmed = trimmer.getTrimmedSequenceReverse(sequence, SequenceTrimmerOperations.TRIM_BOTH, sPos, ePos, queryFrame, true);
		}
		else {
			trimmed = trimmer.getTrimmedSequenceForward(sequence, SequenceTrimmerOperations.TRIM_BOTH, sPos, ePos, queryFrame, true);
		}
		System.out.println("Trimmed:\n"+trimmed);
	}

	/**
	 * Stores every setting as given; nothing is checked until validate is called.
	 */
	public SequenceTrimmer(File inputFasta, File inputCsv, File outputDir, int hspQueryIndex, int hspHitIndex,
			float hspRatio1, float hspRatio2, int nameIndex, int queryStartIndex, int queryEndIndex,
			int queryFrameIndex, SequenceTrimmerOperations operationFull, SequenceTrimmerOperations operationPartial,
			SequenceTrimmerOperations operationRelated, boolean negativeFrameAlreadyReversed, int option, boolean keepFrame) {
		this.inputFasta = inputFasta;
		this.inputCsv = inputCsv;
		this.outputDir = outputDir;

		this.hspQueryIndex = hspQueryIndex;
		this.hspHitIndex = hspHitIndex;

		this.hspRatio1 = hspRatio1;
		this.hspRatio2 = hspRatio2;

		this.nameIndex = nameIndex;
		this.queryStartIndex = queryStartIndex;
		this.queryEndIndex = queryEndIndex;
		this.queryFrameIndex = queryFrameIndex;

		this.operationFull = operationFull;
		this.operationPartial = operationPartial;
		this.operationRelated = operationRelated;

		this.negativeFrameAlreadyReversed = negativeFrameAlreadyReversed;
		this.option = option;
		
		this.keepFrame = keepFrame;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setNegativeFrameAlreadyReversed(boolean negativeFrameAlreadyReversed) {
		this.negativeFrameAlreadyReversed = negativeFrameAlreadyReversed;
	}

	/**
	 * Throws on the first invalid setting with a message naming it, so it can only return true;
	 * run does not call it itself.
	 */
	public boolean validate() throws Exception {
		if (inputFasta == null || !inputFasta.isFile()) {
			throw new Exception("Invald FASTA file");
		}

		if (inputCsv == null || !inputCsv.isFile()) {
			throw new Exception("Invalid CSV file");
		}

		if (outputDir == null || !outputDir.isDirectory()) {
			throw new Exception("Invalid output folder");
		}

		if (hspRatio1 < 0 || hspRatio1 > 100) {
			throw new Exception("Invalid ratio 1 value");
		}

		if (hspRatio2 < 0 || hspRatio2 > 100) {
			throw new Exception("Invalid ratio 2 value");
		}

		if (nameIndex < 0) {
			throw new Exception("Invalid name column");
		}

		if (queryStartIndex < 0) {
			throw new Exception("Invalid query start column");
		}

		if (queryEndIndex < 0) {
			throw new Exception("Invalid query end column");
		}

		if (queryFrameIndex < 0) {
			throw new Exception("Invalid query frame column");
		}

		if (hspQueryIndex < 0) {
			throw new Exception("Invalid HSP/Query column");
		}

		if (hspHitIndex < 0) {
			throw new Exception("Invalid HSP/Hit column");
		}

		return true;
	}

	/**
	 * The monitor has three units: one for each parse and one handed to scanModel as a
	 * sub-monitor. Cancellation is checked after each step and raises InterruptedException, and
	 * the finally block still closes every opened file.
	 */
	public void run(IProgressMonitor monitor)
			throws IOException, InterruptedException, CSVUtils.ColumnCountNotDoneException, FastaReaderNotParsedException {
		try {
			monitor.beginTask("Sequence trimmer", 3);
			// FileWriter truncates any earlier output of the same name in the folder.
			raf = new RandomAccessFile(inputFasta, "r");
			writerFasta = new BufferedWriter(new FileWriter(new File(outputDir, "trimmed.fasta")));
			writerCsv = new BufferedWriter(new FileWriter(new File(outputDir, "trimmed.csv")));
			writerLog = new BufferedWriter(new FileWriter(new File(outputDir, "log.csv")));
			if (verbose) {
				System.out.println("Parsing CSV file");
			}
			monitor.subTask("Reading worksheet file.");
			csvModel = parseCsvFile();
			monitor.worked(1);
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}
			if (verbose) {
				System.out.println("Finished Parsing CSV file");
			}

			if (verbose) {
				System.out.println("Parsing FASTA file");
			}
			monitor.subTask("Reading FASTA file. This may take a while...");
			fastaRecords = parseFastaFile();
			monitor.worked(1);
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}
			if (verbose) {
				System.out.println("Finished Parsing FASTA file");
			}

			if (verbose) {
				System.out.println("Parsing model");
			}
			monitor.subTask("Parsing data");
			scanModel(csvModel, fastaRecords, new SubProgressMonitor(monitor, 1));
			if (verbose) {
				System.out.println("Finished Parsing model");
			}
		} finally {
			// Resources close in reverse order (raf first), each even when an earlier close fails,
			// and null ones are skipped; the first failure is thrown.
			try (Closeable log = writerLog; Closeable csv = writerCsv; Closeable fasta = writerFasta; Closeable in = raf) {
				monitor.done();
			}
		}

	}

	/**
	 * Reads the column count, headers and all rows, then writes the header row of trimmed.csv:
	 * each trimmed header quoted and followed by a semicolon, then Annotation; e.g. headers Name
	 * and Start give "Name";"Start";"Annotation".
	 */
	private List<List<String>> parseCsvFile() throws IOException, InterruptedException, CSVUtils.ColumnCountNotDoneException {
		String[] headers;

		// The separator is detected first because delimiter detection takes it as input.
		char separator = CSVUtils.autodetectSeparator(inputCsv);
		char delimiter = CSVUtils.autodetectDelimiter(inputCsv, separator);
		CSVUtils csvUtils = new CSVUtils(inputCsv);
		int columnCount = 0;

		List<List<String>> model;

		// 'N' means that no delimiter was detected
		if (delimiter == 'N') {
			csvUtils.parseColumnCount(separator, new NullProgressMonitor());
			columnCount = csvUtils.getColumnCount();
			headers = csvUtils.getHeaders(separator, columnCount);
			model = csvUtils.getRowsBuffered(columnCount, separator, true, false, new NullProgressMonitor());
		} else {
			csvUtils.parseColumnCount(separator, delimiter, new NullProgressMonitor());
			columnCount = csvUtils.getColumnCount();
			headers = csvUtils.getHeaders(separator, delimiter, columnCount);
			model = csvUtils.getRowsBuffered(columnCount, separator, delimiter, true, false, new NullProgressMonitor());
		}

		for (String h : headers) {
			writerCsv.append(DELIMITER + h.trim() + DELIMITER + SEPARATOR);
		}
		writerCsv.append(DELIMITER + "Annotation" + DELIMITER);
		writerCsv.newLine();

		return model;
	}

	/**
	 * Parses the whole FASTA index and sorts it by description with String.compareTo. The binary
	 * searches in getFullSequence and trimSequence use the same comparison, so this order must be
	 * kept. With duplicate descriptions a search may land on any one of them.
	 */
	private List<FASTAFileRecord> parseFastaFile() throws FileNotFoundException, IOException, FastaReaderNotParsedException {
		FASTAReader reader = null;

		reader = new FASTAReader(inputFasta);
		reader.parse();

		List<FASTAFileRecord> listRecords = reader.getFastaRecords();
		Collections.sort(listRecords, new Comparator<FASTAFileRecord>() {

			@Override
			public int compare(FASTAFileRecord o1, FASTAFileRecord o2) {
				return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString());
			}
		});

		return listRecords;
	}

	/**
	 * For each row it parses the columns, computes r1 and r2, picks a class and its operation,
	 * writes the sequence to trimmed.fasta and a line to log.csv, then copies the row plus its
	 * annotation to trimmed.csv. Exceptions are caught per row, so one bad row does not stop the
	 * run.
	 */
	private void scanModel(List<List<String>> model, List<FASTAFileRecord> listRecords, IProgressMonitor monitor) throws IOException, InterruptedException {
		float hspQuery, hspHit;
		float r1, r2;
		int queryStart, queryEnd, queryFrame;
		String sequence = null;
		monitor.beginTask("Scan model", model.size());
		try {
			// Header row of log.csv; each row processed without error adds one matching line
			// below.
			writerLog.append(DELIMITER + "index" + DELIMITER + SEPARATOR);
			writerLog.append(DELIMITER + "name" + DELIMITER + SEPARATOR);
			writerLog.append(DELIMITER + "ratio1" + DELIMITER + SEPARATOR);
			writerLog.append(DELIMITER + "ratio2" + DELIMITER + SEPARATOR);
			writerLog.append(DELIMITER + "annotation" + DELIMITER);
			writerLog.newLine();
			for (int i = 0; i < model.size(); i++) {
				List<String> row = model.get(i);
				String lastColumn = "";
				String name = null;
				
				try {

					name = row.get(nameIndex);
					// Decimal commas are turned into points before parsing, e.g. 87,5 reads as
					// 87.5; a non-numeric cell throws and sends the row to the catch block.
					hspQuery = Float.parseFloat(row.get(hspQueryIndex).replace(",", "."));
					hspHit = Float.parseFloat(row.get(hspHitIndex).replace(",", "."));
					queryStart = Integer.parseInt(row.get(queryStartIndex).replace(",", "."));
					queryEnd = Integer.parseInt(row.get(queryEndIndex));
					queryFrame = Integer.parseInt(row.get(queryFrameIndex));

					// Option 1
					if (option == OPTION_1) {
						// r1 treats both values as percentages and multiplies them, e.g. hit 90
						// and query 80 give 0.9 times 0.8, which is 72. r2 is the smaller over the
						// larger, here 80/90, about 88.9. If both are 0, r2 becomes NaN, which
						// fails every >= test.
						r1 = ((hspHit * hspQuery) / 10000) * 100;
						if (hspHit > hspQuery) {
							r2 = (hspQuery / hspHit) * 100;
						} else {
							r2 = (hspHit / hspQuery) * 100;
						}
					} else {
						r1 = hspHit;
						r2 = hspHit;
					}
					

					// Classes are tested in this order, so a row meeting both thresholds counts as
					// full-length; the three branches differ only in label and operation.
					if (r1 >= hspRatio1) { // Full-Length cDNA
						lastColumn = LABEL_FULL_LENGTH;
						if (operationFull.equals(
								SequenceTrimmerOperations.TRIM_BOTH)
								|| operationFull
										.equals(SequenceTrimmerOperations.TRIM_UPSTREAM)
								|| operationFull
										.equals(SequenceTrimmerOperations.TRIM_DOWNSTREAM)) {
							sequence = trimSequence(name, queryStart, queryEnd,
									queryFrame, operationFull, keepFrame);
						} else if (operationFull
								.equals(SequenceTrimmerOperations.CLIP_BOTH)
								|| operationFull
										.equals(SequenceTrimmerOperations.CLIP_UPSTREAM)
								|| operationFull
										.equals(SequenceTrimmerOperations.CLIP_DOWNSTREAM)) {
							sequence = clipSequence(name, queryStart, queryEnd, queryFrame, operationFull);
						} else {
							sequence = getFullSequence(name);
						}
						// Under OPTION_1 this needs hit coverage above 100, since r1 =
						// hit*query/100 >= ratio1 > query forces hit > 100. Under the other option
						// r1 is the hit value, so a query below ratio1 is enough. The row keeps
						// the full-length operation either way.
						if (hspQuery < hspRatio1) {
							lastColumn = LABEL_PARTIAL_SEQUENCE;
						}
						if (verbose) {
							System.out.println(">" + name);
						}
						// Surrounding whitespace is trimmed before writing; a null from
						// trimSequence throws on trim and the row falls to the catch block.
						writerFasta.append(">" + name);
						writerFasta.newLine();
						writerFasta.append(sequence.trim());
						writerFasta.newLine();
					} else if (r2 >= hspRatio2) { // Partial sequence
						lastColumn = LABEL_PARTIAL_SEQUENCE;
						if (operationPartial.equals(
								SequenceTrimmerOperations.TRIM_BOTH)
								|| operationPartial
										.equals(SequenceTrimmerOperations.TRIM_UPSTREAM)
								|| operationPartial
										.equals(SequenceTrimmerOperations.TRIM_DOWNSTREAM)) {
							sequence = trimSequence(name, queryStart, queryEnd,
									queryFrame, operationPartial, keepFrame);
						} else if (operationPartial
								.equals(SequenceTrimmerOperations.CLIP_BOTH)
								|| operationPartial
										.equals(SequenceTrimmerOperations.CLIP_UPSTREAM)
								|| operationPartial
										.equals(SequenceTrimmerOperations.CLIP_DOWNSTREAM)) {
							sequence = clipSequence(name, queryStart, queryEnd, queryFrame,
									operationPartial);
						} else {
							sequence = getFullSequence(name);
						}
						if (verbose) {
							System.out.println(">" + name);
						}
						writerFasta.append(">" + name);
						writerFasta.newLine();
						writerFasta.append(sequence.trim());
						writerFasta.newLine();
					} else { // Related domain
						lastColumn = LABEL_RELATED_DOMAIN;
						if (operationRelated.equals(
								SequenceTrimmerOperations.TRIM_BOTH)
								|| operationRelated
										.equals(SequenceTrimmerOperations.TRIM_UPSTREAM)
								|| operationRelated
										.equals(SequenceTrimmerOperations.TRIM_DOWNSTREAM)) {
							sequence = trimSequence(name, queryStart, queryEnd,
									queryFrame, operationRelated, keepFrame);
						} else if (operationRelated
								.equals(SequenceTrimmerOperations.CLIP_BOTH)
								|| operationRelated
										.equals(SequenceTrimmerOperations.CLIP_UPSTREAM)
								|| operationRelated
										.equals(SequenceTrimmerOperations.CLIP_DOWNSTREAM)) {
							sequence = clipSequence(name, queryStart, queryEnd, queryFrame,
									operationRelated);
						} else {
							sequence = getFullSequence(name);
						}
						if (verbose) {
							System.out.println(">" + name);
						}
						writerFasta.append(">" + name);
						writerFasta.newLine();
						writerFasta.append(sequence.trim());
						writerFasta.newLine();
					}
					// Written only for rows that got through without an exception; the index is
					// 1-based.
					writerLog.append(DELIMITER + decimalFormat.format(i + 1) + DELIMITER + SEPARATOR);
					writerLog.append(DELIMITER + name + DELIMITER + SEPARATOR);
					writerLog.append(DELIMITER + String.valueOf(r1) + DELIMITER + SEPARATOR);
					writerLog.append(DELIMITER + String.valueOf(r2) + DELIMITER + SEPARATOR);
					writerLog.append(DELIMITER + lastColumn + DELIMITER);
					writerLog.newLine();
					
				} catch (Exception ex) {

					// Row could not be processed: export the full sequence untouched
					lastColumn = NOT_AVAILABLE;
					try {
						// Without a name nothing can be looked up, so only an unquoted error line
						// goes to the log.
						if (name != null) {
							sequence = getFullSequence(name);
							writerFasta.append(">" + name);
							writerFasta.newLine();
							writerFasta.append(sequence.trim());
							writerFasta.newLine();
						} else {
							writerLog.append("Error: cannot export sequence '" + name + "'");
							writerLog.newLine();
						}
					} catch (Exception ex2) {
						// Also reached when the full-sequence lookup fails, e.g. for a name absent
						// from the FASTA file.
						writerLog.append("Error: cannot export sequence '" + name + "'");
						writerLog.newLine();
					}
				}
				// Every row reaches trimmed.csv, failed or not, with its original cells quoted as
				// they are and the annotation last.
				for (String col : row) {
					writerCsv.append(DELIMITER + col + DELIMITER + SEPARATOR);
				}
				writerCsv.append(DELIMITER + lastColumn + DELIMITER);
				writerCsv.newLine();
				monitor.worked(1);
				// Checked after each row; rows handled before the cancellation stay written.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Checks that a sequence begins with a start codon and ends with a stop codon. It reads the
	 * sequence forward for positive frames and for negative frames already reversed. Otherwise,
	 * frame 0 included, it expects START_CODON_REVERSE at the end and an END_CODON_REVERSE entry
	 * at the start. Sequences shorter than three letters make substring throw.
	 */
	private boolean hasStartAndStop(String sequence, int queryFrame) {

		String startCodon, endCodon;
		boolean endFound;

		if (queryFrame > 0 || (queryFrame < 0 && negativeFrameAlreadyReversed)) { // Check start and stop codons on the forward strand
			startCodon = sequence.substring(0, CODON_LENGTH);
			endCodon = sequence.substring(sequence.length() - CODON_LENGTH);
			if (startCodon.equalsIgnoreCase(START_CODON_FORWARD)) {
				endFound = false;
				for (String nucleic : END_CODON_FORWARD) {
					if (nucleic.equalsIgnoreCase(endCodon)) {
						endFound = true;
					}
				}
				if (!endFound) {
					return false;
				}

			} else {
				return false;
			}
		} else { // Check start and stop codons on the reverse strand
			startCodon = sequence.substring(sequence.length() - CODON_LENGTH);
			endCodon = sequence.substring(0, CODON_LENGTH);
			if (startCodon.equalsIgnoreCase(START_CODON_REVERSE)) {
				endFound = false;
				for (String nucleic : END_CODON_REVERSE) {
					if (nucleic.equalsIgnoreCase(endCodon)) {
						endFound = true;
					}
				}
				if (!endFound) {
					return false;
				}

			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Binary-searches the sorted records by description, seeks raf to the record's sequence
	 * offset, reads sequenceBytes bytes and removes line breaks. The comparator receives the
	 * record first and the searched name second. It throws when the name is absent, which
	 * scanModel catches.
	 */
	private String getFullSequence(String sequenceName) throws Exception {
		int res = -1;

		res = Collections.binarySearch(fastaRecords, sequenceName, new Comparator<Object>() {

			@Override
			public int compare(Object o1, Object o2) {
				String recordName = ((FASTAFileRecord) o1).getDescriptionSB().toString();
				String name = (String) o2;
				return recordName.compareTo(name);
			}
		});

		if (res >= 0) {
			FASTAFileRecord ffr = fastaRecords.get(res);
			raf.seek(ffr.sequenceOffset());

			byte[] buffer = new byte[(int) ffr.sequenceBytes()];
			raf.read(buffer);

			// Stripping CR and LF makes string indices count only sequence letters, so the hit
			// coordinates line up with them.
			return new String(buffer).replaceAll("\\r|\\n", "");
		}
		throw new Exception("Sequennce not found");
	}

	/**
	 * Turns the 1-based hit coordinates into 0-based indices and orders them. It keeps both ends
	 * for CLIP_BOTH, everything up to the end for CLIP_DOWNSTREAM and everything from the start
	 * for CLIP_UPSTREAM. E.g. start 5 and end 10 under CLIP_BOTH give substring(4, 10), six
	 * letters. Coordinates beyond the sequence make substring throw.
	 */
	private String clipSequence(String name, int queryStart, int queryEnd, int queryFrame, SequenceTrimmerOperations clipMode) throws Exception {
		String sequence = getFullSequence(name);
		// Applied to negative-frame rows only. Coordinates are then read on the reverse
		// complement, and the result is turned back to FASTA orientation.
		if (queryFrame < 0 && negativeFrameAlreadyReversed) {
			sequence = reverseComplementary(sequence);
		}
		queryStart--;
		queryEnd--;
		// Hits on the reverse strand can give a start above the end; swapping keeps the substring
		// range valid.
		if (queryStart>queryEnd) {
			int tmp = queryStart;
			queryStart = queryEnd;
			queryEnd = tmp;
		}
		if (clipMode.equals(SequenceTrimmerOperations.CLIP_BOTH)) {
			sequence = sequence.substring(queryStart, queryEnd + 1);
		} else if (clipMode.equals(SequenceTrimmerOperations.CLIP_DOWNSTREAM)) {
			sequence = sequence.substring(0, queryEnd + 1);
		} else if (clipMode.equals(SequenceTrimmerOperations.CLIP_UPSTREAM)) {
			sequence = sequence.substring(queryStart);
		}
		if (queryFrame < 0 && negativeFrameAlreadyReversed) {
			return reverseComplementary(sequence);
		} else {
			return sequence;
		}
	}

	/**
	 * Performs the same lookup as getFullSequence, then extends the hit outward to codon
	 * boundaries with getTrimmedSequenceForward. Negative frames are reverse-complemented before
	 * and after, so the forward codon search applies and the result keeps FASTA orientation.
	 */
	private String trimSequence(String sequenceName, int queryStart, int queryEnd, int queryFrame,
			SequenceTrimmerOperations trimMode, boolean keepFrame) throws Exception {
		int res = -1;

		res = Collections.binarySearch(fastaRecords, sequenceName, new Comparator<Object>() {

			@Override
			public int compare(Object o1, Object o2) {
				String recordName = ((FASTAFileRecord) o1).getDescriptionSB().toString();
				String name = (String) o2;
				return recordName.compareTo(name);
			}
		});

		if (res >= 0) {
			FASTAFileRecord ffr = fastaRecords.get(res);
			raf.seek(ffr.sequenceOffset());

			byte[] buffer = new byte[(int) ffr.sequenceBytes()];
			int readBytes = raf.read(buffer);

			// NONE returns the raw bytes with their line breaks; scanModel only calls this method
			// with TRIM_ modes.
			if (trimMode.equals(SequenceTrimmerOperations.NONE)) {
				return new String(buffer);
			}
			// A read at end of file returns -1, and the method then returns null.
			if (readBytes != -1) {
				String sequence = new String(buffer).replaceAll("\\r|\\n", "");
				int sPos = queryStart;
				int ePos = queryEnd;
				// An end below the start marks coordinates counted on the other strand, and they
				// are mirrored; e.g. length 1000, start 852 and end 769 become 149 and 232.
				if (ePos<sPos) {
					sPos = sequence.length() - queryStart + 1;
					ePos = sequence.length() - queryEnd + 1;
				}
				if (queryFrame < 0) {
					sequence = reverseComplementary(sequence);
					// Query positions are reescalated to reverse complementary string
					return reverseComplementary(getTrimmedSequenceForward(sequence, trimMode, sPos, ePos, Math.abs(queryFrame), keepFrame));
				} else {
					return getTrimmedSequenceForward(sequence, trimMode, sPos, ePos, queryFrame, keepFrame);
				}
			}
			return null;
		}
		throw new Exception("Sequennce not found");
	}

	/**
	 * Extends the query range, whose 1-based bounds come from the CSV, to codon boundaries in the
	 * query's reading frame. The end moves to the first in-frame stop at or after endIndex,
	 * excluding the stop itself, or stays at the sequence end. The start moves to the nearest
	 * in-frame ATG at or before the query start, unless a stop lies between them; then the result
	 * begins just after that stop.
	 */
	public String getTrimmedSequenceForward(String sequence, SequenceTrimmerOperations trimMode, int startIndex, int endIndex, int queryFrame, boolean keepFrame) {
		List<Integer> listStartIndices = getStartCodonsForward(sequence,
				startIndex);

		List<Integer> listEndIndices = getEndCodonsForward(sequence,
				startIndex);

		int start = 0, end = sequence.length();
		boolean endFound = false;
		boolean startFound = false;
		boolean startingEndFound = false;  // means that there is an end triplet upstream of any start triplet
		int startingEnd = getStartingEnd(listEndIndices, startIndex);

		// determine which end codon should be the reference
		if (listEndIndices.size() > 0) {
			int eIndex = 0;
			int ePos = listEndIndices.get(eIndex);
			while (eIndex < listEndIndices.size() - 1 && ePos < endIndex) {
				eIndex++;
				ePos = listEndIndices.get(eIndex);
			}
			if (ePos >= endIndex) {
				endFound = true;
				end = ePos;
			}
		}

		// determine which start codon should be the reference
		if (listStartIndices.size() > 0) {
			int sIndex = 0;
			int sPos = listStartIndices.get(sIndex);
			while (sIndex < listStartIndices.size() && sPos > startIndex) {
				sIndex++;
				sPos = listStartIndices.get(sIndex);
			}
			if (sPos <= startIndex) {
				startFound = true;
				start = sPos;
			}

			// decide what to do with the startingEnd
			if (startFound) {
				if (startingEnd != -1 && startingEnd > sPos && startingEnd <= startIndex) {
					start = startingEnd;
					startFound = false; // reset the start reference
					startingEndFound = true;
				}
			}
			else {
				if (startingEnd != -1) {
					start = startingEnd;
					startingEndFound = true;
				}
			}
		}
		else {
			if (startingEnd != -1) {
				start = startingEnd;
				startingEndFound = true;
			}
		}

		// Reached only while start is still 0, so frame 2 makes the result begin at index 1 and
		// frame 3 at index 2; other frames leave it at 0.
		if (keepFrame && !startFound && !startingEndFound) {
			if (queryFrame==2) {
				if (start>0) {
					start--;
				}
				else {
					start++;
				}
			}
			else if (queryFrame==3) {
				if (start>1) {
					start-=2;
				}
				else {
					start+=2;
				}
			}
		}
		return sequence.substring(start, end);
	}

	/**
	 * Mirrors getTrimmedSequenceForward but looks for CAT as the start and TTA, TCA or CTA as
	 * stops in the query's frame, on the sequence as given; the selection and keepFrame steps are
	 * the same.
	 */
	public String getTrimmedSequenceReverse(String sequence, SequenceTrimmerOperations trimMode, int startIndex, int endIndex, int queryFrame, boolean keepFrame) {
		List<Integer> listStartIndices = getStartCodonsReverse(sequence,
				startIndex);

		List<Integer> listEndIndices = getEndCodonsReverse(sequence,
				startIndex);

		int start = 0, end = sequence.length();
		boolean endFound = false;
		boolean startFound = false;
		boolean startingEndFound = false;  // means that there is an end triplet upstream of any start triplet
		int startingEnd = getStartingEnd(listEndIndices, startIndex);


		// determine which end codon should be the reference
		if (listEndIndices.size() > 0) {
			int eIndex = 0;
			int ePos = listEndIndices.get(eIndex);
			while (eIndex < listEndIndices.size() - 1 && ePos < endIndex) {
				eIndex++;
				ePos = listEndIndices.get(eIndex);
			}
			if (ePos >= endIndex) {
				endFound = true;
				end = ePos;
			}
		}

		// determine which start codon should be the reference
		if (listStartIndices.size() > 0) {
			int sIndex = 0;
			int sPos = listStartIndices.get(sIndex);
			while (sIndex < listStartIndices.size() && sPos > startIndex) {
				sIndex++;
				sPos = listStartIndices.get(sIndex);
			}
			if (sPos <= startIndex) {
				startFound = true;
				start = sPos;
			}

			// decide what to do with the startingEnd
			if (startFound) {
				if (startingEnd != -1 && startingEnd > sPos && startingEnd <= startIndex) {
					start = startingEnd;
					startFound = false; // reset the start reference
					startingEndFound = true;
				}
			}
			else {
				if (startingEnd != -1) {
					start = startingEnd;
					startingEndFound = true;
				}
			}
		}
		else {
			if (startingEnd != -1) {
				start = startingEnd;
				startingEndFound = true;
			}
		}

		if (keepFrame && !startFound && !startingEndFound) {
			if (queryFrame==2) {
				if (start>0) {
					start--;
				}
				else {
					start++;
				}
			}
			else if (queryFrame==3) {
				if (start>1) {
					start-=2;
				}
				else {
					start+=2;
				}
			}
		}
		return sequence.substring(start, end);
	}

	/**
	 * Returns the position just past the last in-frame stop at or before startIndex, or -1. It
	 * sorts the passed list in place so the backward walk is valid. E.g. stops 3, 30 and 120 with
	 * startIndex 100 give 33, and a lone stop at 120 gives -1.
	 */
	private int getStartingEnd(List<Integer> listEndIndices, int startIndex) {
		int firstEnd = -1;
	
		Collections.sort(listEndIndices);
		if (listEndIndices.size() > 0) {
			int eIndex = listEndIndices.size()-1;
			int ePos = listEndIndices.get(eIndex);
			while (eIndex > 0 && ePos > startIndex) {
				eIndex--;
				ePos = listEndIndices.get(eIndex);
			}
			if (ePos <= startIndex) {
				firstEnd = ePos+CODON_LENGTH; // +3 because of the range of the substring method in String class
			}
		}
		return firstEnd;
	}

	/**
	 * Collects 0-based ATG positions, case ignored, scanning down from qStart - 1 in steps of 3,
	 * so the list is descending and every entry shares the frame of the query start. A qStart of 0
	 * yields an empty list.
	 */
	public List<Integer> getStartCodonsForward(String sequence, int qStart) {
		List<Integer> listStartIndices = new ArrayList<>();
		for (int i = qStart - 1; i >= 0; i -= 3) {
			if ((sequence.charAt(i) == 'A' || sequence.charAt(i) == 'a')
					&& (sequence.charAt(i + 1) == 'T' || sequence.charAt(i + 1) == 't')
					&& (sequence.charAt(i + 2) == 'G' || sequence.charAt(i + 2) == 'g')) {
				listStartIndices.add(i);
			}
		}
		return listStartIndices;
	}

	/**
	 * Performs the same downward in-frame scan for CAT, the reverse complement of ATG.
	 */
	public List<Integer> getStartCodonsReverse(String sequence, int qStart) {
		List<Integer> listStartIndices = new ArrayList<>();
		for (int i = qStart - 1; i >= 0; i -= 3) {
			if ((sequence.charAt(i) == 'C' || sequence.charAt(i) == 'c')
					&& (sequence.charAt(i + 1) == 'A' || sequence.charAt(i + 1) == 'a')
					&& (sequence.charAt(i + 2) == 'T' || sequence.charAt(i + 2) == 't')) {
				listStartIndices.add(i);
			}
		}
		return listStartIndices;
	}

	/**
	 * Collects 0-based positions of TAG, TAA and TGA across the whole sequence in ascending order,
	 * in the frame of the 1-based qStart. shift is the 0-based start modulo 3, e.g. qStart 10
	 * gives shift 0 and qStart 11 gives 1, which matches the start-codon scan.
	 */
	public List<Integer> getEndCodonsForward(String sequence, int qStart) {
		List<Integer> listEndIndices = new ArrayList<>();
		int shift = (qStart -1)%3;
		for (int i = shift; i < sequence.length() - 2; i += 3) {
			if (sequence.charAt(i) == 'T' || sequence.charAt(i) == 't') {
				if (sequence.charAt(i + 1) == 'A' || sequence.charAt(i + 1) == 'a') {
					if ((sequence.charAt(i + 2) == 'G' || sequence.charAt(i + 2) == 'g') || (sequence.charAt(i + 2) == 'A' || sequence.charAt(i + 2) == 'a')) {
						listEndIndices.add(i);
					}
				} else if ((sequence.charAt(i + 1) == 'G' || sequence.charAt(i + 1) == 'g')
						&& (sequence.charAt(i + 2) == 'A' || sequence.charAt(i + 2) == 'a')) {
					listEndIndices.add(i);
				}
			}
		}
		return listEndIndices;
	}

	/**
	 * Performs the same in-frame scan for TTA, TCA and CTA, the reverse complements of TAA, TGA
	 * and TAG.
	 */
	public List<Integer> getEndCodonsReverse(String sequence, int qStart) {
		List<Integer> listEndIndices = new ArrayList<>();
		int shift = (qStart -1)%3;
		for (int i = 0+shift; i < sequence.length() - 2; i += 3) {
			if (sequence.charAt(i) == 'T' || sequence.charAt(i) == 't') {
				if (sequence.charAt(i + 1) == 'T' || sequence.charAt(i + 1) == 't') {
					if (sequence.charAt(i + 2) == 'A' || sequence.charAt(i + 2) == 'a') {
						listEndIndices.add(i);
					}
				} else if ((sequence.charAt(i + 1) == 'C' || sequence.charAt(i + 1) == 'c')
						&& (sequence.charAt(i + 2) == 'A' || sequence.charAt(i + 2) == 'a')) {
					listEndIndices.add(i);
				}
			} else if ((sequence.charAt(i) == 'C' || sequence.charAt(i) == 'c')
					&& (sequence.charAt(i + 1) == 'T' || sequence.charAt(i + 1) == 't')
					&& (sequence.charAt(i + 2) == 'A' || sequence.charAt(i + 2) == 'a')) {
				listEndIndices.add(i);
			}
		}
		Collections.sort(listEndIndices);
		return listEndIndices;
	}

	/**
	 * For frames -2 and -3 the walk begins at the second-to-last or third-to-last index; any other
	 * frame begins at the last index. It steps down by 3 and writes i - 1 on each line of a fixed
	 * output file; e.g. length 10 with frame -1 writes 8, 5, 2 and -1.
	 */
	public void calculateIndices(String sequence, int frame) throws IOException {
		int startPos = sequence.length() - 1;
		switch (frame) {
			case -2:
				startPos = sequence.length() - 2;
				break;
			case -3:
				startPos = sequence.length() - 3;
				break;
			default:
				break;
		}
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("/home/user/Escritorio/indices.txt")));
		try {
			for (int i = startPos; i >= 0; i -= 3) {
				writer.append(String.valueOf(i-1));
				writer.newLine();
			}
		}
		finally {
			writer.close();
		}
	}
	
	/**
	 * Reads from the end and swaps A with T and C with G in both cases; N, n, gaps and any other
	 * character are copied unchanged, e.g. AACG becomes CGTT.
	 */
	public String reverseComplementary(String sequence) {
		StringBuilder builder = new StringBuilder();
		for (int i = sequence.length() - 1; i >= 0; i--) {
			char c = sequence.charAt(i);
			switch (c) {
			case 'A':
				builder.append('T');
				break;
			case 'C':
				builder.append('G');
				break;
			case 'G':
				builder.append('C');
				break;
			case 'T':
				builder.append('A');
				break;
			case 'a':
				builder.append('t');
				break;
			case 'c':
				builder.append('g');
				break;
			case 'g':
				builder.append('c');
				break;
			case 't':
				builder.append('a');
				break;
			case 'n':
				builder.append('n');
				break;
			case 'N':
				builder.append('N');
				break;
			case '-':
				builder.append('-');
				break;
			default:
				builder.append(c);
				break;
			}
		}
		return builder.toString();
	}

	/**
	 * Applies the same mapping in the original order without reversing, e.g. AACG becomes TTGC.
	 */
	public String complementary(String sequence) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < sequence.length(); i++) {
			char c = sequence.charAt(i);
			switch (c) {
			case 'A':
				builder.append('T');
				break;
			case 'C':
				builder.append('G');
				break;
			case 'G':
				builder.append('C');
				break;
			case 'T':
				builder.append('A');
				break;
			case 'a':
				builder.append('t');
				break;
			case 'c':
				builder.append('g');
				break;
			case 'g':
				builder.append('c');
				break;
			case 't':
				builder.append('a');
				break;
			case 'n':
				builder.append('n');
				break;
			case 'N':
				builder.append('N');
				break;
			case '-':
				builder.append('-');
				break;
			default:
				builder.append(c);
				break;
			}
		}
		return builder.toString();
	}
}
