package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csvUtils.CsvBufferedReader;
import com.calvetro.csvUtils.CsvWriter;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;
import com.calvetro.utils.FilenameUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Groups CSV hit rows by their annotation text, orders each group by hit start, and joins the
 * matching FASTA sequences pair by pair. For input "x.fa" it writes x_merged.fa, x_merged.csv and
 * x.log into folderOutput.
 */
public class CsvMergeSequencesRunnable implements IRunnableWithProgress {
	
	private File fileFasta;
	private File fileCsv;
	private File folderOutput;
	private int columnSeqnameIndex;
	private int columnAnnotationIndex;
	private int columnQueryFromIndex;
	private int columnQueryToIndex;
	private int columnHitFromIndex;
	private int columnHitToIndex;
	private int columnQueryLenIndex;
	private int columnHitLenIndex;
	/**
	 * The constructor always overwrites this default, and readCsvData reads this column from every
	 * accepted row.
	 */
	private int columnQueryFrameIndex = -1;
	private float identityThreshold = 100.0f;
	private boolean mergeNonOverlapping = false;
	/**
	 * Number of characters cut from each overhang before the overlap is compared; 0 disables
	 * trimming.
	 */
	private int trimEnds = 0;
	private Map<String, List<CsvAnnotation>> mapAnnotations;
	private static final String FRAME_PLUS = "+";
	private static final String FRAME_MINUS = "-";
		
	private FASTAReader reader;
	private List<FASTAFileRecord> listAllRecords;
	
	/**
	 * Opened in run after readFasta, because getSequence seeks to each record's byte offset
	 * through it.
	 */
	private RandomAccessFile raf;
	
	// Lightweight class for just used values
	private class CsvAnnotation {
		public String sequenceName;
		public String annotation;
		public int startQuery;
		public int endQuery;
		public int startHit;
		public int endHit;
		public int lenQuery;
		public int lenHit;
		public String frameQuery;
		public List<String> row;
	}
	
	/**
	 * Fills gaps between non-overlapping hits and marks conflicting consensus positions; identity
	 * and consensus treat it as matching anything.
	 */
	private final char PAD_CHAR = 'N';
	
	private BufferedWriter writerLog;
	/** Length the current run has beyond its last member, where that member's end lies on the run. */
	private int runShift = 0;
	
	public static void main(String[] args) {
		
		CsvMergeSequencesRunnable runnable = new CsvMergeSequencesRunnable(new File("/home/exampleuser/Escritorio/mergeando/lubina_10.fa"), new File("/home/exampleuser/Escritorio/mergeando/report_10.csv"), 
				new File("/home/exampleuser/Escritorio/mergeando"), 1, 2, 8, 9, 10, 11, 16, 17, 12, 90.0f, false, 0);
		try {
			runnable.run(new NullProgressMonitor());
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
		}
	}
	
	public CsvMergeSequencesRunnable(File fileFasta, File fileCsv, File folderOutput, int columnSeqnameIndex, int columnAnnotationIndex, 
			int columnQueryFromIndex, int columnQueryToIndex, int columnHitFromIndex, int columnHitToIndex, int columnQueryLenIndex, int columnHitLenIndex, int columnQueryFrameIndex, float identityThreshold,
			boolean mergeNonOverlapping, int trimEnds) {
		this.fileFasta = fileFasta;
		this.fileCsv = fileCsv;
		this.folderOutput = folderOutput;
		this.columnSeqnameIndex = columnSeqnameIndex;
		this.columnAnnotationIndex = columnAnnotationIndex;
		this.columnQueryFromIndex = columnQueryFromIndex;
		this.columnQueryToIndex = columnQueryToIndex;
		this.columnHitFromIndex = columnHitFromIndex;
		this.columnHitToIndex = columnHitToIndex;
		this.columnQueryLenIndex = columnQueryLenIndex;
		this.columnHitLenIndex = columnHitLenIndex;
		this.columnQueryFrameIndex = columnQueryFrameIndex;
		this.identityThreshold = identityThreshold;
		this.mergeNonOverlapping = mergeNonOverlapping;
		this.trimEnds = trimEnds;
	}

	/**
	 * The FASTA index must be read and sorted first, because readCsvData looks records up by
	 * binary search on that list.
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				
		try {
			System.out.println("Reading fasta");
			readFasta(monitor);
			System.out.println("OK");
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new InvocationTargetException(ex, "Failed reading fasta file: " + ex.getMessage());
		}
		
		try {
			raf = new RandomAccessFile(fileFasta, "r");
			
			System.out.println("Read csv");
			readCsvData(monitor);
			System.out.println("OK");
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new InvocationTargetException(ex, "Failed reading csv file: " + ex.getMessage());
		}
		finally {
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Parses record offsets and sizes, then sorts by description, the order
	 * getMatchingFastaRecord's binary search relies on.
	 */
	private void readFasta(IProgressMonitor monitor) throws FileNotFoundException, IOException, FastaReaderNotParsedException {
		// read all fasta records
		reader = new FASTAReader(fileFasta);
		reader.parse(true);
		listAllRecords = reader.getFastaRecords();
		
		// Sort records by description
		listAllRecords.sort(new Comparator<FASTAFileRecord>() {
			@Override
			public int compare(FASTAFileRecord o1, FASTAFileRecord o2) {
				return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString());
			}		
		});
	}
	
	private void readCsvData(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException, IOException {
		CsvBufferedReader csvReader = new CsvBufferedReader(fileCsv, ';', '\"');
		
		String basename = FilenameUtils.getBasename(fileFasta.getName());
		File outputFileFasta = new File(folderOutput + "/" + basename + "_merged.fa");
		File outputFileCsv = new File(folderOutput + "/" + basename + "_merged.csv");
		File logFile = new File(folderOutput + "/" + basename + ".log");
		
		BufferedWriter writerFasta = null;
		CsvWriter writerCsv = null;
		
		try {
			writerFasta = new BufferedWriter(new FileWriter(outputFileFasta));
			writerLog = new BufferedWriter(new FileWriter(logFile));
			writerCsv = new CsvWriter(outputFileCsv, ';', '\"');
		
			try {
				List<String> row;
				row = csvReader.readLine(); // Copy header
				if(writerCsv != null) writerCsv.write(row);
				int lineCounter = 1; // Start in 1 because header line
				while((row = csvReader.readLine()) != null) {
					// Read values from annotation row
					//
					String name = row.get(columnSeqnameIndex).trim();
					String annotation = row.get(columnAnnotationIndex).trim();
					// Rows without an annotation cannot be grouped, and rows whose sequence is not in
					// the FASTA file cannot be written; both are dropped.
					if(annotation.isEmpty() || getMatchingFastaRecord(name) == null) continue;
					
					int startQuery = -1;
					int endQuery = -1;
					int startHit = -1;
					int endHit = -1;
					int lenQuery = -1;
					int lenHit = -1;
					// A row with any missing or non-integer coordinate or length is skipped
					// silently.
					try {
						startQuery = Integer.parseInt(row.get(columnQueryFromIndex).trim());
						endQuery = Integer.parseInt(row.get(columnQueryToIndex).trim());
						startHit = Integer.parseInt(row.get(columnHitFromIndex).trim());
						endHit = Integer.parseInt(row.get(columnHitToIndex).trim());
						lenQuery = Integer.parseInt(row.get(columnQueryLenIndex).trim());
						lenHit = Integer.parseInt(row.get(columnHitLenIndex).trim());
						
					}
					catch(Exception ex) {
						continue;
					}
					
					// Any text containing '-' counts as reverse strand; everything else, including
					// empty, counts as forward.
					String frameQuery = parseFrame(row.get(columnQueryFrameIndex).trim());
					
					if(mapAnnotations == null) mapAnnotations = new HashMap<String, List<CsvAnnotation>>();
					
					CsvAnnotation csvAnnotation = new CsvAnnotation();
					csvAnnotation.sequenceName = name;
					csvAnnotation.annotation = annotation;
					csvAnnotation.startQuery = startQuery;
					csvAnnotation.endQuery = endQuery;
					csvAnnotation.startHit = startHit;
					csvAnnotation.endHit = endHit;
					csvAnnotation.lenQuery = lenQuery;
					csvAnnotation.lenHit = lenHit;
					csvAnnotation.frameQuery = frameQuery;
					csvAnnotation.row = row;
					

					// Rows from different sequences sharing one annotation land in one group.
					// Being a HashMap, groups are later processed in no fixed order.
					if(!mapAnnotations.containsKey(annotation)) {					
						mapAnnotations.put(annotation, new ArrayList<CsvAnnotation>());
					}
					mapAnnotations.get(annotation).add(csvAnnotation);
					
					if(monitor.isCanceled()) throw new InterruptedException();
					lineCounter++;
				}
				
				// Process parsed groups of annotations
				//
				if(mapAnnotations != null) {
					for(String k : mapAnnotations.keySet()) {
						List<CsvAnnotation> listAnnotations = mapAnnotations.get(k);
						parseGroup(listAnnotations, writerCsv, writerFasta, writerLog);
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				throw new InvocationTargetException(e);
			}
			finally {
				
				try {
					csvReader.close();
				} catch (IOException e) {
					throw new InvocationTargetException(e);
				}
			}
			
			monitor.done();
		} catch (IOException e1) {
			csvReader.close();
			throw new InvocationTargetException(e1);
		}
		finally {
			// Runs whatever happened; writerLog is a field also used by joinSequencesOverlapping,
			// so it is closed only here.
			if(writerFasta != null) writerFasta.close();
			if(writerLog != null) writerLog.close();
			if(writerCsv != null) writerCsv.close();
		}
		
	}
	
	/**
	 * A one-member group is written unchanged under its full FASTA description; its frame is not
	 * applied here.
	 */
	private void parseSingle(CsvAnnotation annotation, CsvWriter writerCsv, BufferedWriter writerSequences, BufferedWriter writerLog) throws IOException {
		// Write the single sequence as is
		FASTAFileRecord fastaRecord = getMatchingFastaRecord(annotation.sequenceName);
		String sequence = getSequence(fastaRecord);
		String name = fastaRecord.getDescriptionSB().toString();
		
		writerLog.append("Single sequence in annotation:\n");		
		writerLog.append("\t"+ name + "\n");
		
		// Write to fasta file
		writerSequences.append(">" + name);
		writerSequences.append("\n");
		writerSequences.append(sequence);
		writerSequences.append("\n");
		writeCsvRow(writerCsv, annotation, name, sequence);
	}
	
	
	/**
	 * Writes the annotation's source row for a written sequence, under that sequence's name. A
	 * merged run keeps its first row, with the highest hit end and the merged sequence length.
	 */
	private void writeCsvRow(CsvWriter writerCsv, CsvAnnotation annotation, String name, String sequence) throws IOException {
		List<String> row = new ArrayList<String>(annotation.row);
		row.set(columnSeqnameIndex, name);
		row.set(columnHitToIndex, String.valueOf(annotation.endHit));
		row.set(columnQueryLenIndex, String.valueOf(sequence.length()));
		writerCsv.write(row);
	}
	
	/**
	 * Gap on query coordinates; zero or negative means the hits overlap. Example: previous
	 * endQuery 120, current startQuery 100 gives -20.
	 */
	private int getDistance(CsvAnnotation annotationPrevious, CsvAnnotation annotationCurrent) {
		return annotationCurrent.startQuery - annotationPrevious.endQuery;
	}
	
	/**
	 * Walks a group in hit order. Joined pairs accumulate in sequencePrevious; an unjoined pair
	 * writes the previous run and the current one starts a new run. With one member, parseSingle writes
	 * it and the loop never runs.
	 */
	private void parseGroup(List<CsvAnnotation> listAnnotations, CsvWriter writerCsv, BufferedWriter writerSequences, BufferedWriter writerLog) throws IOException {
		if(listAnnotations.size() == 1) {
			parseSingle(listAnnotations.get(0), writerCsv, writerSequences, writerLog);
		}
		
		// Sort by hit start position
		listAnnotations.sort(new Comparator<CsvAnnotation>() {
			@Override
			public int compare(CsvAnnotation o1, CsvAnnotation o2) {
				return o1.startHit - o2.startHit;
			}
		});
		
		CsvAnnotation annotationPrevious = listAnnotations.get(0);
		runShift = 0;
		
		// Get first sequence
		FASTAFileRecord fastaRecordPrevious = getMatchingFastaRecord(annotationPrevious.sequenceName);
		String sequencePrevious = getSequence(fastaRecordPrevious);
		String namePrevious = fastaRecordPrevious.getDescriptionSB().toString();
		// Reverse-frame sequences are reverse complemented before any coordinate is applied to
		// them.
		if(isReverseFrame(annotationPrevious.frameQuery)) {
			sequencePrevious = complement(reverse(sequencePrevious));
		}
		boolean haveBeenOverlapped = false;
		// Read sequences in pairs and try to merge them
		String mergedSequence;
		for(int i = 1; i < listAnnotations.size(); i++) {
			CsvAnnotation annotationCurrent = listAnnotations.get(i);
			FASTAFileRecord fastaRecordCurrent = getMatchingFastaRecord(annotationCurrent.sequenceName);
			String sequenceCurrent = getSequence(fastaRecordCurrent);
			String nameCurrent = fastaRecordCurrent.getDescriptionSB().toString();
			if(isReverseFrame(annotationCurrent.frameQuery)) {
				sequenceCurrent = complement(reverse(sequenceCurrent));
			}
			
			
			int distance = getDistance(annotationPrevious, annotationCurrent);
			// Reset per pair, so each pair's outcome decides whether the run goes on or a new one
			// starts.
			haveBeenOverlapped = false;
			mergedSequence = null;
			
			if(distance <= 0) { // Overlapping		
				mergedSequence = joinSequencesOverlapping(sequencePrevious, sequenceCurrent, annotationPrevious, annotationCurrent);     
				if(mergedSequence == null) {
					// Add log info
					writerLog.append("Overlapping but cannot merge:\n");		
					writerLog.append("\t"+ namePrevious + "\n");
					writerLog.append("\t"+nameCurrent + "\n");
					
					// Write the previous sequence unchanged; the current one starts a new run
					writerSequences.append(">" + namePrevious);
					writerSequences.append("\n");
					writerSequences.append(sequencePrevious);
					writerSequences.append("\n");
					writeCsvRow(writerCsv, annotationPrevious, namePrevious, sequencePrevious);
				}
				else {
					// Add log info
					writerLog.append("Overlapping and merge:\n");		
					writerLog.append("\t"+ namePrevious + "\n");
					writerLog.append("\t"+nameCurrent + "\n");
					
					// Yes, joined
					haveBeenOverlapped = true;
				}
			}
			else {
				// Join with N
				if(mergeNonOverlapping) {
					// Write log
					writerLog.append("Non Overlapping but joined:\n");		
					writerLog.append("\t"+ namePrevious + "\n");
					writerLog.append("\t"+nameCurrent + "\n");
					
					mergedSequence = joinSequencesNonOverlapping(sequencePrevious, sequenceCurrent, distance);
					haveBeenOverlapped = true;
				}
				else {
					// Write log
					writerLog.append("Non Overlapping and not joining:\n");		
					writerLog.append("\t"+ namePrevious + "\n");
					writerLog.append("\t"+nameCurrent + "\n");
					
					// Write the previous sequence to fasta file; the current one starts a new run
					writerSequences.append(">" + namePrevious);
					writerSequences.append("\n");
					writerSequences.append(sequencePrevious);
					writerSequences.append("\n");
					writeCsvRow(writerCsv, annotationPrevious, namePrevious, sequencePrevious);
				}				
			}

			
			if(haveBeenOverlapped) {
				// Update data for next iteration
				sequencePrevious = mergedSequence;
				
				namePrevious = namePrevious + "_"+nameCurrent; // New name with both names
				// The run keeps its first annotation and takes the current end, so the next
				// distance is measured from the run's end; on the merged sequence that end lies
				// runShift further on. This changes the object stored in the group list.
				annotationPrevious.endQuery = annotationCurrent.endQuery;
				runShift = sequencePrevious.length() - sequenceCurrent.length();
				annotationPrevious.endHit = Math.max(annotationPrevious.endHit, annotationCurrent.endHit);
			}
			else {
				annotationPrevious = annotationCurrent;
				fastaRecordPrevious = getMatchingFastaRecord(annotationCurrent.sequenceName);
				sequencePrevious = getSequence(fastaRecordCurrent);
				
				if(isReverseFrame(annotationPrevious.frameQuery)) {
					sequencePrevious = complement(reverse(sequencePrevious));
				}
				namePrevious = nameCurrent;
				runShift = 0;
			}
		}
		
		// The last run, joined or not, is still pending; a one-member group was written by
		// parseSingle.
		if(listAnnotations.size() > 1) {
			if(sequencePrevious != null && sequencePrevious.length() > 0) {
				// Last resulting sequence
				// Write to fasta file
				writerSequences.append(">" +namePrevious );
				writerSequences.append("\n");
				writerSequences.append(sequencePrevious);
				writerSequences.append("\n");
				writeCsvRow(writerCsv, annotationPrevious, namePrevious, sequencePrevious);
			}
		}
		
		
	}
	
	/**
	 * Reads the record's raw bytes at its offset in the platform charset and drops line breaks and
	 * other whitespace. The int cast limits one record to 2^31-1 bytes; returns null at end of file.
	 */
	private String getSequence(FASTAFileRecord record) throws IOException {
		raf.seek(record.sequenceOffset());
		byte[] buffer = new byte[(int) record.sequenceBytes()];
		if(raf.read(buffer) != -1) {
			return new String(buffer).replaceAll("\\s", "");
		}
		return null;
	}
	
	/**
	 * Result is previous up to its endQuery, consensus of the two overhangs, then current from its
	 * startQuery. Returns null when a coordinate falls outside a sequence or identity is below the
	 * threshold.
	 */
	private String joinSequencesOverlapping(String seqPrevious, String seqCurrent, CsvAnnotation annotationPrevious, CsvAnnotation annotationCurrent) throws IOException {

		try {
			
			System.out.println("previous: " + annotationPrevious.annotation);
			System.out.println("sequence: " + annotationPrevious.sequenceName);
			System.out.println("end_query: " + annotationPrevious.endQuery);
			
			System.out.println("curent: " + annotationCurrent.annotation);
			System.out.println("sequence: " + annotationCurrent.sequenceName);
			System.out.println("start_query:" + annotationCurrent.startQuery);
			
			System.out.println("current len: " + seqCurrent.length());
			System.out.println("**************\n");
		
			// Validate the ranges before merging
			String prev = seqPrevious.substring(0, annotationPrevious.endQuery + runShift);
			String next = seqCurrent.substring(annotationCurrent.startQuery - 1);
		}
		catch(java.lang.StringIndexOutOfBoundsException ex) {
			if(writerLog != null) {
				writerLog.append("Invalid sequence range found:\n");		
				writerLog.append("\t"+ annotationCurrent.sequenceName);
				writerLog.append("\tCSV coords: "+ String.valueOf(annotationCurrent.startQuery) + "-" + String.valueOf(annotationCurrent.endQuery));
				writerLog.append("\tSequence length: " + String.valueOf(seqCurrent.length()));
			}
			
			ex.printStackTrace();
			return null;
		}
		
		String prev = seqPrevious.substring(0, annotationPrevious.endQuery + runShift);
		String next = seqCurrent.substring(annotationCurrent.startQuery - 1);
		
		// Coordinates are 1-based. Example: previous length 150 with endQuery 120 leaves a 30-char
		// tail; current startQuery 21 gives a 20-char head.
		String prevOverlapping = seqPrevious.substring(annotationPrevious.endQuery + runShift);
		String nextOverlapping = seqCurrent.substring(0, annotationCurrent.startQuery - 1);
		
		// An overhang shorter than trimEnds is trimmed to an empty string.
		if(trimEnds > 0) {
			prevOverlapping = trimSeqRight(prevOverlapping, trimEnds);
			nextOverlapping = trimSeqLeft(nextOverlapping, trimEnds);
		}
		
		// Check identity of overlapping regions.
		//
		// Find max len
		int maxOverlappingLen = getMaxLen(prevOverlapping, nextOverlapping);
		// Both sequences must have the same length, so the shorter one is padded with '*' characters
		// (previous on the right, next on the left)
		String prevWithPad = padSeqRight(prevOverlapping, maxOverlappingLen);
		String nextWithPad = padSeqLeft(nextOverlapping, maxOverlappingLen);
		
		// Check identities
		float identityRatio = calcIdentityRatio(prevWithPad, nextWithPad);
		
		// Did it pass the %identity ratio as the minimum?
		if(identityRatio * 100 >= identityThreshold) { 
		
			// Get consensus sequence from overlapping prev and next sequences
			String consensus = getConsensusSequence(prevWithPad, nextWithPad);
		
			return prev + consensus + next;
		}
		
		return null; // No merge
	}
	
	/**
	 * Example: distance 5 gives previous + "NNNNN" + current.
	 */
	private String joinSequencesNonOverlapping(String fastaSequencePrevious, String fastaSequenceCurrent, int distance) throws IOException {
		
		StringBuilder builder = new StringBuilder();
		builder.append(fastaSequencePrevious);
		builder.append(fillWithNs(distance));
		builder.append(fastaSequenceCurrent);		
		return builder.toString();
	}
	
	/**
	 * Zero or negative length yields an empty string.
	 */
	private String fillWithNs(int length) {
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < length; i++) {
			builder.append(PAD_CHAR);
		}
		return builder.toString();
	}
	
	/**
	 * Exact match on the whole description; needs listAllRecords sorted by the same key. Returns
	 * null when no record matches.
	 */
	private FASTAFileRecord getMatchingFastaRecord(String sequenceName) {
		int res = Collections.binarySearch(listAllRecords, sequenceName, new Comparator<Object>() {

			@Override
			public int compare(Object o1, Object o2) {
				return ((FASTAFileRecord)o1).getDescriptionSB().toString().compareTo((String) o2);
			}
			
		});
		
		if(res >= 0) {
			return listAllRecords.get(res);
		}
		
		return null;
	}
	
	private String parseFrame(String frameText) {
		String frame = FRAME_PLUS;
		if(frameText.contains(FRAME_MINUS)) {
			frame = FRAME_MINUS; // If already one column merged or just correctly formatted
		}
		return frame;
	}
	
	/**
	 * Compares trimmed lengths.
	 */
	private int getMaxLen(String seq1, String seq2) {
		int maxLen = seq1.trim().length();
		int len2 = seq2.trim().length();
		if(len2 > maxLen) maxLen = len2;
		return maxLen;
	}
	
	/**
	 * Cuts trimCharCount characters from the end after trimming; a count above the length gives an
	 * empty string.
	 */
	private String trimSeqRight(String seq, int trimCharCount) {
		return seq.trim().substring(0,  Math.max(0, seq.trim().length() - trimCharCount));
	}
	
	private String trimSeqLeft(String seq, int trimCharCount) {
		return seq.trim().substring(Math.min(trimCharCount, seq.trim().length()));		
	}
	
	/**
	 * Example: "AC" with 4 gives "**AC". Any space inside seq also becomes '*'. Width 0 gives seq back.
	 */
	private String padSeqLeft(String seq, int padLen) {
		if(padLen == 0) return seq;
		return String.format("%"+padLen+"s", seq).replace(' ', '*');
	}
	
	/**
	 * Example: "AC" with 4 gives "AC**". Width 0 gives seq back.
	 */
	private String padSeqRight(String seq, int padLen) {
		if(padLen == 0) return seq;
		return String.format("%-"+padLen+"s", seq).replace(' ', '*');
	}
	
	/**
	 * Counts positions that match or where either side is 'N'; '*' matches only '*'. Different
	 * lengths give -1, empty strings give 1.
	 */
	private float calcIdentityRatio(String seq1, String seq2) {
		if(seq1.length() != seq2.length()) return -1; // Should not happen
		int seqLen = seq1.length();
		if(seqLen == 0) return 1;
		int countIdentities = 0;
		for(int i = 0; i < seqLen; i++) {
			if(seq1.charAt(i) == seq2.charAt(i)  || 
					seq1.charAt(i) == PAD_CHAR || 
					seq2.charAt(i) == PAD_CHAR) countIdentities++;
		}
		return (float) countIdentities/ (float) seqLen;
	}
	
	/**
	 * A '*' opposite a base differs from it and so becomes 'N'.
	 */
	private String getConsensusSequence(String seq1, String seq2) {
		if(seq1.length() != seq2.length()) return null; // Should not happen
		int seqLen = seq1.length();
		StringBuilder builder = new StringBuilder(seqLen);
		for(int i = 0; i < seqLen; i++) {
			char char1 = seq1.charAt(i); 
			char char2 = seq2.charAt(i);
			if(char1 == PAD_CHAR) 
				builder.append(char2);
			else if(char2 == PAD_CHAR)
				builder.append(char1);
			else if(char1 == char2)
				builder.append(char1);
			else
				builder.append(PAD_CHAR); // This is the case where seqs have different characters (True conflict)
		}
		return builder.toString();
	}
	
	private String reverse(String seq) {
		StringBuilder builder = new StringBuilder(seq);
		return builder.reverse().toString();
	}
	
	/**
	 * Only A, C, G and T in either case are swapped; any other character passes through unchanged.
	 */
	private String complement(String seq) {
		int seqLen = seq.length();
		StringBuilder builder = new StringBuilder(seqLen);
		for(int i = 0; i < seqLen; i++) {
			char c = seq.charAt(i);
			switch(c) {
			//ACGT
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
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}
	
	private boolean isReverseFrame(String frameValue) {
		return frameValue.contains(FRAME_MINUS);
	}
	
}
