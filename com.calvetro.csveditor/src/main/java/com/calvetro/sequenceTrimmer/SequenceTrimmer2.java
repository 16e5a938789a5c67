package com.calvetro.sequenceTrimmer;

import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

class SequenceTrimmer2 {
	/* Input */
	private File inputFasta;
	private File inputCsv;
	private File outputDir;
	private int hspQueryIndex;
	private int hspHitIndex;
	private float hspQuery = 0.0f;
	private float hspHit = 0.0f;
	private int nameIndex;
	private int queryStartIndex;
	private int queryEndIndex;
	private int queryFrameIndex;
	
	private boolean verbose = false;
	private boolean negativeFrameAlreadyReversed = false;
    
	/* lables */
	public static final String LABEL_FULL_LENGTH = "Full-length cDNA";
	public static final String LABEL_PARTIAL_SEQUENCE = "Partial sequence";
	
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
	
    /**
     * Codon width used when taking the first and last codons.
     */
    private final int CODON_LENGTH = 3;
	/* Data */
	private List<List<String>> csvModel;
	private List<FASTAFileRecord> fastaRecords;
	private RandomAccessFile raf;
	
	/* writers */
	private BufferedWriter writerFasta;
	private BufferedWriter writerCsv;
	private BufferedWriter writerLog;	
	private final char SEPARATOR = ';';
	private final char DELIMITER = '"';
	private NumberFormat decimalFormat = NumberFormat.getInstance();
	
    /* Full length operation */
    private SequenceTrimmerOperations operationFull;
    /* Partial sequence operation */
    private SequenceTrimmerOperations operationPartial;
	
	private final String START_CODON_FORWARD = "ATG"; 
	/**
	 * Reverse complement of ATG, as read on the opposite strand.
	 */
	private final String START_CODON_REVERSE = "CAT";
	
	private final String [] END_CODON_FORWARD = new String[] {
			"TAG",
			"TAA",
			"TGA"
	};
	private final String [] END_CODON_REVERSE = new String[] {
			"ATC",
			"TTA",
			"TCA"
	};
	
	private final String NOT_AVAILABLE = "N/A";
	
	private boolean keepFrame = false;
	
	public static void main(String [] args) {
		// Runs one hard-coded sequence through the reverse trimming path and prints each stage.
		SequenceTrimmer2 trimmer = new SequenceTrimmer2();
		String sequence = "AAGCAGTGGTATCAACGCAGAGTACTTTTTTTTTAACAGAAGTCTGACTCAAGAAATATTCCCAGTGTGGTGTAGAAGCATTTTACAGTCATGGAAAACTCTAAAAAATTGTGCTAAACCTGCTAAACACACCAAACTCAACTTAACTGGAGTAAAATTGCTCTTGAAATATTTATGTCAACAAAATTGTTAAAGAATTTTGAATTTTGAGTCACTTTGGGCCAGTGCAACAAGATGTAATCACAATATTAAAGTACAATAAAATATCTGGCTCTTTACCTGCTAAACGCTCTCTGGGTCTGTCAGTAGTTTGATGCTGGGCAGGCAGCGTACAGTGACTTTATTAAAGCTAGTTGTCTGAAAACAGCTGCCTGCTGCTGCTGGAAACGAGGCTGAGTTATAAAACCAATCAATGCTCTAAACGAGGCTAAAATGCTCCGTAGAGCTGAAGGGAAAAAGTTGGGTGAATTCTTTGTGGGTTTGACCCTATTAGTGCCCCCTTTCCCATTTCACATAATCAATTGGTCCATTGTTAATATAAAAAATTATTTATTAGTGCAGCTTTAAATAGTATCACAATATATCAACTATTGGATGCTGCAATTGAAAATCCTTACTTATGGGTGATAACTTGATGAAAGTCGGCATTAAAAGGCACATCTCACGGTGATCAGTGTACACATGGTGGAAATAACACAAATAATCTGCTTTTTTATACAACTTTCAATTGAGGAAGATTTAGCAGACTCACCACAGACAAGTGTCCGTTCTAGCTTTGGCCACCAGTAGTTCTGATCCGGGCGTGAGTCATATGATCCCATCTTTCCCCTCTCGACCACCTGTAAACTTTATACTGGAGGAGGAACACAGGGATAGTCAGACACATCCTTCTGCTTTTTACCACTTTCTACCTGT";
		System.out.println("Sequence(" + sequence.length() + "):\n" + sequence);
		System.out.println("complement:\n" + trimmer.complementary(sequence));
		int queryStart = 769;
		int queryEnd = 852;
		int queryFrame = -1;
		int sPos = queryStart;
		int ePos = queryEnd;
		// Puts the coordinates in ascending order before trimming.
		if (ePos < sPos) {
			sPos = queryEnd;
			ePos = queryStart;
			System.out.println("invertir");
		}
		String trimmed = "";
		if (queryFrame < 0) {
			trimmed = trimmer.getTrimmedSequenceReverse(sequence, SequenceTrimmerOperations.TRIM_BOTH, sPos, ePos, queryFrame, true);
		} else {
			trimmed = trimmer.getTrimmedSequenceForward(sequence, SequenceTrimmerOperations.TRIM_BOTH, sPos, ePos, queryFrame, true);
		}
		System.out.println("Trimmed:\n" + trimmed);
	}
	
	/**
	 * Constructor
	 */
	public SequenceTrimmer2() {
		
	}
	
	/**
	 * Constructor
	 * @param inputFasta
	 * @param inputCsv
	 * @param outputDir
	 * @param hspQueryIndex
	 * @param hspHitIndex
	 * @param hspQuery
	 * @param hspHit
	 * @param nameIndex
	 * @param queryStartIndex
	 * @param queryEndIndex
	 * @param queryFrameIndex
	 * @param operationFull operation for full-length sequences
	 * @param operationPartial operation for partial sequences
	 * @param negativeAlreadyReversed
	 * @param keepFrame
	 */
	public SequenceTrimmer2(File inputFasta, File inputCsv,
			File outputDir, int hspQueryIndex, int hspHitIndex,
			float hspQuery, float hspHit,
			int nameIndex, int queryStartIndex, int queryEndIndex,
			int queryFrameIndex, SequenceTrimmerOperations operationFull,
			SequenceTrimmerOperations operationPartial, boolean negativeAlreadyReversed, boolean keepFrame) {
		super();
		this.inputFasta = inputFasta;
		this.inputCsv = inputCsv;
		this.outputDir = outputDir;
		this.hspQueryIndex = hspQueryIndex;
		this.hspHitIndex = hspHitIndex;
		this.hspQuery = hspQuery;
		this.hspHit = hspHit;
		this.nameIndex = nameIndex;
		this.queryStartIndex = queryStartIndex;
		this.queryEndIndex = queryEndIndex;
		this.queryFrameIndex = queryFrameIndex;
		this.operationFull = operationFull;
		this.operationPartial = operationPartial;
		this.negativeFrameAlreadyReversed = negativeAlreadyReversed;
		this.keepFrame = keepFrame;
	}
	
	/**
	 * Sets the verbose mode 
	 * @param verbose true to debug
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	/**
	 * Indicates if the user has already reversed and complemented the sequence
	 * @param negativeFrameAlreadyReversed
	 */
	public void setNegativeFrameAlreadyReversed(boolean negativeFrameAlreadyReversed) {
		this.negativeFrameAlreadyReversed = negativeFrameAlreadyReversed;
	}
	
	/**
	 * Checks if the current values are valid
	 * @return true if values are valid, false otherwise
	 * @throws Exception with the specific error message
	 */
	public boolean validate() throws Exception {
		// Throws on the first invalid setting and never returns false. Thresholds are percentages
		// from 0 to 100, and the column indices must not be negative.
		if(this.inputFasta == null ||
			       (this.inputFasta != null && ! this.inputFasta.isFile()) ) {
			throw new Exception("Invald FASTA file");
		} else if(this.inputCsv == null ||
				(this.inputCsv != null && ! this.inputCsv.isFile()) ) {
			throw new Exception("Invalid CSV file");
		} else if(this.outputDir == null ||
				(this.outputDir != null && ! this.outputDir.isDirectory()) ) {
			throw new Exception("Invalid output folder");
		} else if(this.hspQuery < 0.0f || this.hspQuery > 100.0f) {
			throw new Exception("Invalid hspQuery value");
		} else if(this.hspHit < 0.0f || this.hspHit > 100.0f) {
			throw new Exception("Invalid hspHit value");
		} else if(this.nameIndex < 0) {
			throw new Exception("Invalid name column");
		} else if(this.queryStartIndex < 0) {
			throw new Exception("Invalid query start column");
		} else if(this.queryEndIndex < 0) {
			throw new Exception("Invalid query end column");
		} else if(this.queryFrameIndex < 0) {
			throw new Exception("Invalid query frame column");
		} else if(this.hspQueryIndex < 0) {
			throw new Exception("Invalid HSP/Query column");
		} else if(this.hspHitIndex < 0) {
			throw new Exception("Invalid HSP/Hit column");
		}
		return true;
	}
	
	/**
	 * Runs the trimming process
	 * @param monitor ProgressMonitor object to monitor progress
	 * @throws IOException occurs when reading from input files
	 * @throws InterruptedException thrown if cancel is requested from progress monitor
	 */
	public void run(IProgressMonitor monitor) throws IOException, InterruptedException, CSVUtils.ColumnCountNotDoneException, FastaReaderNotParsedException {
		try {
			// Three units of work: one for the CSV, one for the FASTA file, and one handed to
			// scanModel through SubProgressMonitor.
			monitor.beginTask("Sequence trimmer", 3);
			// All writers are opened before parsing, because parseCsvFile already writes the
			// header row into writerCsv.
			this.raf = new RandomAccessFile(this.inputFasta, "r");
			this.writerFasta = new BufferedWriter(new FileWriter(new File(this.outputDir, "trimmed.fasta")));
			this.writerCsv = new BufferedWriter(new FileWriter(new File(this.outputDir, "trimmed.csv")));
			this.writerLog = new BufferedWriter(new FileWriter(new File(this.outputDir, "log.csv")));
			
			if(this.verbose) System.out.println("Parsing CSV file");
			monitor.subTask("Reading worksheet file.");
			this.csvModel = this.parseCsvFile();
			monitor.worked(1);
			if(monitor.isCanceled())
				throw new InterruptedException();
			if(this.verbose) System.out.println("Finished Parsing CSV file");
			
			if(this.verbose) System.out.println("Parsing FASTA file");
			monitor.subTask("Reading FASTA file. This may take a while...");
			this.fastaRecords = this.parseFastaFile();
			monitor.worked(1);
			if(monitor.isCanceled())
				throw new InterruptedException();
			if(this.verbose) System.out.println("Finished Parsing FASTA file");
			
			if(this.verbose) System.out.println("Parsing model");
			monitor.subTask("Parsing data");
			this.scanModel(this.csvModel, this.fastaRecords, new SubProgressMonitor(monitor, 1));
			if(this.verbose) System.out.println("Finished Parsing model");
		} finally {
			if(this.raf != null) this.raf.close();
			if(this.writerFasta != null) this.writerFasta.close();
			if(this.writerCsv != null) this.writerCsv.close();
			if(this.writerLog != null) this.writerLog.close();
			monitor.done();
		}
	}
	
	/**
	 * Parses the CSV file
	 * @return rows with data
	 * @throws IOException if problems occur when reading from CSV file
	 * @throws InterruptedException thrown if require cancellation from IProgressMonitor parameter
	 * @throws CSVUtils.ColumnCountNotDoneException 
	 */
	private List<List<String>> parseCsvFile() throws IOException, InterruptedException, CSVUtils.ColumnCountNotDoneException {
		// Read CSV model
		List<List<String>> model;
		// The separator is detected first because delimiter detection takes it as input.
		char separator = CSVUtils.autodetectSeparator(this.inputCsv);
		char delimiter = CSVUtils.autodetectDelimiter(this.inputCsv, separator);
		CSVUtils csvUtils = new CSVUtils(this.inputCsv);
		int columnCount = 0;
		String [] headers;
		// 'N' means no delimiter was detected
		if(delimiter != 'N') {
			csvUtils.parseColumnCount(separator, delimiter, new NullProgressMonitor());
			columnCount = csvUtils.getColumnCount();
			headers = csvUtils.getHeaders(separator, delimiter, columnCount);
			model = csvUtils.getRowsBuffered(columnCount, separator, delimiter, true, false, new NullProgressMonitor());
		} else {
			csvUtils.parseColumnCount(separator, new NullProgressMonitor());
			columnCount = csvUtils.getColumnCount();
			headers = csvUtils.getHeaders(separator, columnCount);
			model = csvUtils.getRowsBuffered(columnCount, separator, true, false, new NullProgressMonitor());
		}
		
		// write headers
		for(String h : headers) {
			this.writerCsv.append(this.DELIMITER + h.trim() + this.DELIMITER + this.SEPARATOR);
		}
		// The extra Annotation column receives the full-length, partial or N/A label of each row.
		this.writerCsv.append(this.DELIMITER + "Annotation" + this.DELIMITER);
		this.writerCsv.newLine();
		
		return model;		
	}
	
	/**
	 * Parses the FASTA file
	 * @return FASTA records, sorted by name to search for subsequence by their names
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws FastaReaderNotParsedException 
	 */
	private List<FASTAFileRecord> parseFastaFile() throws FileNotFoundException, IOException, FastaReaderNotParsedException {
		FASTAReader reader = new FASTAReader(this.inputFasta);
		reader.parse();
		List<FASTAFileRecord> listRecords = reader.getFastaRecords();
		// Sort by name
		Collections.sort(listRecords, new Comparator<FASTAFileRecord>() {
			@Override
			public int compare(FASTAFileRecord arg0, FASTAFileRecord arg1) {
				return arg0.getDescriptionSB().toString().compareTo(arg1.getDescriptionSB().toString());
			}
		});
		return listRecords;
	}
	
	/**
	 * Calculates the trimming of each sequence based on scanning the model 
	 * @param model Row of data
	 * @param listRecords FASTA records, ordered by name
	 * @param monitor ProgressMonitor to monitor progress 
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	private void scanModel(List<List<String>> model, List<FASTAFileRecord> listRecords, IProgressMonitor monitor) throws IOException, InterruptedException {
		monitor.beginTask("Scan model", model.size());
		
		try {
			this.writerLog.append("\"index\"" + this.SEPARATOR);
			this.writerLog.append("\"name\"" + this.SEPARATOR);
			this.writerLog.append("\"ratio1\"" + this.SEPARATOR);
			this.writerLog.append("\"ratio2\"" + this.SEPARATOR);
			this.writerLog.append("\"annotation\"");
			this.writerLog.newLine();
			for(int i=0; i<model.size(); i++) {
				List<String> row = model.get(i);
				String lastColumn = "";
				String name = null;
				try {
					name = row.get(this.nameIndex);
					String sequence;
					// Decimal commas are turned into points so that either decimal style parses.
					float hspQueryValue = Float.parseFloat(row.get(this.hspQueryIndex).replace(",", "."));
					float hspHitValue = Float.parseFloat(row.get(this.hspHitIndex).replace(",", "."));
					int queryStart = Integer.parseInt(row.get(this.queryStartIndex).replace(",", "."));
					int queryEnd = Integer.parseInt(row.get(this.queryEndIndex));
					int queryFrame = Integer.parseInt(row.get(this.queryFrameIndex));
					// A row is full-length only when both percentages reach their thresholds,
					// equality included. Otherwise the partial operation applies.
					if(hspQueryValue >= this.hspQuery && hspHitValue >= this.hspHit) {
						lastColumn = LABEL_FULL_LENGTH;
						if(this.operationFull.equals(SequenceTrimmerOperations.TRIM_BOTH)
								|| this.operationFull.equals(SequenceTrimmerOperations.TRIM_UPSTREAM)
								|| this.operationFull.equals(SequenceTrimmerOperations.TRIM_DOWNSTREAM)) {
							sequence = trimSequence(name, queryStart, queryEnd, queryFrame, this.operationFull, this.keepFrame);
						} else if(this.operationFull.equals(SequenceTrimmerOperations.MASK_BOTH)
								|| this.operationFull.equals(SequenceTrimmerOperations.MASK_UPSTREAM)
								|| this.operationFull.equals(SequenceTrimmerOperations.MASK_DOWNSTREAM)) {
							sequence = trimSequence(name, queryStart, queryEnd, queryFrame, this.operationFull, this.keepFrame);
						}  else if(this.operationFull.equals(SequenceTrimmerOperations.CORE_UPPERCASE)) {
							sequence = trimSequence(name, queryStart, queryEnd, queryFrame, this.operationFull, this.keepFrame);
						} else {
							sequence = getFullSequence(name);
						}
					} else {
						lastColumn = LABEL_PARTIAL_SEQUENCE;
						if(this.operationPartial.equals(SequenceTrimmerOperations.TRIM_BOTH)
								|| this.operationPartial.equals(SequenceTrimmerOperations.TRIM_UPSTREAM)
								|| this.operationPartial.equals(SequenceTrimmerOperations.TRIM_DOWNSTREAM)) {
							sequence = trimSequence(name, queryStart, queryEnd, queryFrame, this.operationPartial, this.keepFrame);
						} else if(this.operationPartial.equals(SequenceTrimmerOperations.MASK_BOTH)
								|| this.operationPartial.equals(SequenceTrimmerOperations.MASK_UPSTREAM)
								|| this.operationPartial.equals(SequenceTrimmerOperations.MASK_DOWNSTREAM)) {
							sequence = trimSequence(name, queryStart, queryEnd, queryFrame, this.operationPartial, this.keepFrame);
						} else if(this.operationPartial.equals(SequenceTrimmerOperations.CORE_UPPERCASE)) {
							sequence = trimSequence(name, queryStart, queryEnd, queryFrame, this.operationPartial, this.keepFrame);
						} else {
							sequence = getFullSequence(name);
						}
					}
	    	        /* Write FASTA */
	    			this.writerFasta.append(">" + name);
	    			this.writerFasta.newLine();
	    			this.writerFasta.append(sequence.trim());
	    			this.writerFasta.newLine();
	    			/* Write log */
	    			this.writerLog.append(this.DELIMITER + this.decimalFormat.format(i+1) + this.DELIMITER + this.SEPARATOR);
	    			this.writerLog.append(this.DELIMITER + name + this.DELIMITER + this.SEPARATOR);
	    			this.writerLog.append(this.DELIMITER + String.valueOf(hspQueryValue) + this.DELIMITER + this.SEPARATOR);
	    			this.writerLog.append(this.DELIMITER + String.valueOf(hspHitValue) + this.DELIMITER +  this.SEPARATOR);
	    			this.writerLog.append(this.DELIMITER + lastColumn + this.DELIMITER);
	    			this.writerLog.newLine();
				} catch (Exception ex) {
					// Any failure in the row, such as a missing column, a bad number, an unknown
					// name or an index out of range, labels it N/A. The untrimmed sequence is
					// still exported when the name was read.
					lastColumn = NOT_AVAILABLE;
					String sequence;
					try {
						if(name != null) {
							sequence = getFullSequence(name);
		        	        /* Write FASTA */
		        			this.writerFasta.append(">" + name);
		        			this.writerFasta.newLine();
		        			this.writerFasta.append(sequence.trim());
		        			this.writerFasta.newLine();
						} else {
							this.writerLog.append("Error: cannot export sequence '" + name + "'");
							this.writerLog.newLine();
						}
					} catch (Exception e) {
	        			this.writerLog.append("Error: cannot export sequence '" + name + "'");
	        			this.writerLog.newLine();
					}
				}
				/* Write current row with column label category */
				for(String field : row) {
					this.writerCsv.append(this.DELIMITER + field + this.DELIMITER + this.SEPARATOR);
				}
				this.writerCsv.append(this.DELIMITER + lastColumn + this.DELIMITER);
				this.writerCsv.newLine();
				
				// Cancellation is checked only after a row is fully written to all three outputs.
				monitor.worked(1);
				if(monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}
	
	private boolean hasStartAndStop(String sequence, int queryFrame) {
		// Forward reading: ATG must open the sequence and a stop must close it. The sequence needs
		// at least three bases.
		if(queryFrame > 0 || (queryFrame < 0 && this.negativeFrameAlreadyReversed)) {
			String startCodon = sequence.substring(0, CODON_LENGTH);
			String endCodon = sequence.substring(sequence.length() - CODON_LENGTH);
			if(startCodon.equalsIgnoreCase(this.START_CODON_FORWARD)) {
				boolean found = false;
				for(String s : this.END_CODON_FORWARD) {
					if(s.equalsIgnoreCase(endCodon)) {
						found = true;
					} 
				}
				if(!found) {
					return false;
				}
			} else {
				return false;
			}
			return true;
		} else {
			// Reverse reading: the start codon appears as CAT at the end, and a reversed stop
			// codon at the beginning.
			String startCodon = sequence.substring(sequence.length() - CODON_LENGTH);
			String endCodon = sequence.substring(0, CODON_LENGTH);
			if(startCodon.equalsIgnoreCase(this.START_CODON_REVERSE)) {
				boolean found = false;
				for(String s : this.END_CODON_REVERSE) {
					if(s.equalsIgnoreCase(endCodon)) {
						found = true;
					} 
				}
				if(!found) {
					return false;
				}
			} else {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Gets the complete sequence
	 * @param sequenceName Record name
	 * @return full sequence
	 * @throws Exception occurs when the sequence is not found
	 */
	private String getFullSequence(String sequenceName) throws Exception {
		/* Search for this sequence */
		int res = Collections.binarySearch(this.fastaRecords, sequenceName, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				String recordName = ((FASTAFileRecord)o1).getDescriptionSB().toString();
				String name = (String)o2;
				return recordName.compareTo(name);
			}
		});
		if(res >= 0) {
			FASTAFileRecord ffr = this.fastaRecords.get(res);
			this.raf.seek(ffr.sequenceOffset());
			byte [] buffer = new byte[(int)ffr.sequenceBytes()];
			this.raf.read(buffer);
			// sequenceBytes spans the stored line breaks, so they are stripped to give the bare
			// sequence.
			return new String(buffer).replaceAll("\\r|\\n", "");	
		}
		else throw new Exception("Sequennce not found");
	}
	
	/**
	 * Clips the sequence
	 * @param name Record name
	 * @param queryStart Query start (hsp alignment)
	 * @param queryEnd Query end (hsp alignment)
	 * @param queryFrame Query frame used to reverse the sequence if required
	 * @return clipped sequence
	 * @throws Exception
	 */
	private String clipSequence(String name, int queryStart, int queryEnd, int queryFrame, SequenceTrimmerOperations clipMode) throws Exception {
		String sequence;
		sequence = getFullSequence(name);
    	// With negativeFrameAlreadyReversed, the sequence is flipped, processed, and flipped back
    	// on every exit path. The stored orientation is therefore preserved.
    	if(negativeFrameAlreadyReversed) {
    		sequence = this.reverseComplementary(sequence);
    	}
    	
        /* correct indexes */
    	queryStart--;
    	queryEnd--;
        if(queryStart > queryEnd) {
            	int tmp = queryStart;
            	queryStart = queryEnd;
            	queryEnd = tmp;
        }
        
        try {
        	if(clipMode.equals(SequenceTrimmerOperations.CLIP_BOTH)) {
        		sequence = sequence.substring(queryStart, queryEnd);
        	} else if(clipMode.equals(SequenceTrimmerOperations.CLIP_DOWNSTREAM)) {
        		sequence = sequence.substring(0, queryEnd);
        	} else if(clipMode.equals(SequenceTrimmerOperations.CLIP_UPSTREAM)) {
        		sequence = sequence.substring(queryStart);
        	}
            
        } catch (Exception ex) {
        	// An out-of-range coordinate leaves the sequence unmodified apart from restoring its
        	// orientation.
        	if(negativeFrameAlreadyReversed) {
        		return this.reverseComplementary(sequence);
        	} else {
        		return sequence;
        	}
        }
		if(negativeFrameAlreadyReversed) {
			return this.reverseComplementary(sequence);
		} else {
			return sequence;
		}
	}
	
	/**
	 * Masks the sequence
	 * @param name Record name
	 * @param queryStart Query start (hsp alignment)
	 * @param queryEnd Query end (hsp alignment)
	 * @param queryFrame Query frame used to reverse the sequence if required
	 * @return masked sequence
	 * @throws Exception
	 */
	private String maskSequence(String name, int queryStart, int queryEnd, int queryFrame, SequenceTrimmerOperations maskMode) throws Exception {
		String sequence;
		sequence = getFullSequence(name);
    	if(negativeFrameAlreadyReversed) {
    		sequence = this.reverseComplementary(sequence);
    	}
    	
        /* correct indexes */
    	queryStart--;
    	queryEnd--;
        if(queryStart > queryEnd) {
            	int tmp = queryStart;
            	queryStart = queryEnd;
            	queryEnd = tmp;
        }
        
        try {
        	if(maskMode.equals(SequenceTrimmerOperations.MASK_BOTH)) {
        		StringBuilder builder = new StringBuilder();
        		// The mask keeps the total length: the X count before, plus the core, plus the X
        		// count after equals the sequence length.
        		builder.append(this.fillForMasking('X', queryStart));
        		builder.append(sequence.substring(queryStart, queryEnd));
        		builder.append(this.fillForMasking('X', sequence.length() - queryEnd));
        		sequence = builder.toString();
        	} else if(maskMode.equals(SequenceTrimmerOperations.MASK_DOWNSTREAM)) {
        		StringBuilder builder = new StringBuilder();
        		builder.append(sequence.substring(0, queryEnd));
        		builder.append(this.fillForMasking('X', sequence.length() - queryEnd));
        		sequence = builder.toString();
        	} else if(maskMode.equals(SequenceTrimmerOperations.MASK_UPSTREAM)) {
        		StringBuilder builder = new StringBuilder();
        		builder.append(this.fillForMasking('X', queryStart));
        		builder.append(sequence.substring(queryStart));
        		sequence = builder.toString();
        	}
            
        } catch (Exception ex) {
        	if(negativeFrameAlreadyReversed) {
        		return this.reverseComplementary(sequence);
        	} else {
        		return sequence;
        	}
        }
		if(negativeFrameAlreadyReversed) {
			return this.reverseComplementary(sequence);
		} else {
			return sequence;
		}
	}
	
	/**
	 * Turns the core of the sequence into uppercase and the rest into lowercase
	 * @param name Record name
	 * @param queryStart Query start (hsp alignment)
	 * @param queryEnd Query end (hsp alignment)
	 * @param queryFrame Query frame used to reverse the sequence if required
	 * @return resulting sequence
	 * @throws Exception
	 */
	private String uppercaseCoreSequence(String name, int queryStart, int queryEnd, int queryFrame, SequenceTrimmerOperations maskMode) throws Exception {
		String sequence;
		sequence = getFullSequence(name);
    	if(negativeFrameAlreadyReversed) {
    		sequence = this.reverseComplementary(sequence);
    	}
    	
        /* correct indexes */
    	queryStart--;
    	queryEnd--;
        if(queryStart > queryEnd) {
            	int tmp = queryStart;
            	queryStart = queryEnd;
            	queryEnd = tmp;
        }
        
        try {
	    	StringBuilder builder = new StringBuilder();
	    	builder.append(sequence.substring(0, queryStart).toLowerCase());
	    	builder.append(sequence.substring(queryStart, queryEnd).toUpperCase());
	    	builder.append(sequence.substring(queryEnd).toLowerCase());
	    	sequence = builder.toString();
            
        } catch (Exception ex) {
        	if(negativeFrameAlreadyReversed) {
        		return this.reverseComplementary(sequence);
        	} else {
        		return sequence;
        	}
        }
		if(negativeFrameAlreadyReversed) {
			return this.reverseComplementary(sequence);
		} else {
			return sequence;
		}
	}
	
	/**
	 * Fills "upstream" and/or "downstream" values in case of masking operation
	 * @param fillChar Character used to masking the sequence
	 * @param len Length of masking
	 * @return valid masking according fillChar and len parameters
	 */
	private String fillForMasking(char fillChar, int len) {
		StringBuilder builder = new StringBuilder();
		// A length of zero or less yields an empty string.
		for(int i=0; i<len; i++) {
			builder.append(fillChar);
		}
		return builder.toString();
	}
	
	/**
	 * Trims the sequence
	 * @param sequenceName Record name
	 * @param queryStart Query start (hsp alignment)
	 * @param queryEnd Query end (hsp alignment)
	 * @return trimmed sequence
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private String trimSequence(String sequenceName, int queryStart, int queryEnd, int queryFrame, SequenceTrimmerOperations trimMode, boolean keepFrame) throws Exception {
		/* Search for this sequence */
		int res = Collections.binarySearch(this.fastaRecords, sequenceName, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				String recordName = ((FASTAFileRecord)o1).getDescriptionSB().toString();
				String name = (String)o2;
				return recordName.compareTo(name);
			}
		});
		if(res >= 0) {
			FASTAFileRecord ffr = this.fastaRecords.get(res);
			this.raf.seek(ffr.sequenceOffset());
			byte [] buffer = new byte[(int)ffr.sequenceBytes()];
			int readBytes = this.raf.read(buffer);
			
			// For NONE, the record bytes are returned as read, line breaks included.
			if(trimMode.equals(SequenceTrimmerOperations.NONE)) return new String(buffer);
			
			if(readBytes != -1) {
				// Upper-casing here lets the codon scans and the mask and core output work on
				// uniform case. CORE_UPPERCASE then lower-cases the flanks itself.
				String sequence = new String(buffer).replaceAll("\\r|\\n", "").toUpperCase();
				int sPos = queryStart;
				int ePos = queryEnd;
				if(ePos < sPos) {
					// Descending coordinates are mirrored onto the reverse-complemented strand as
					// length minus position plus one. For example, with a length of 1000, position
					// 769 maps to 232.
					sPos = sequence.length()-queryStart+1;
					ePos = sequence.length()-queryEnd+1;
				}
				if(queryFrame < 0 && !this.negativeFrameAlreadyReversed) {
					sequence = reverseComplementary(sequence);
					// Negative frames are reverse-complemented, trimmed with the forward rules
					// using the absolute frame, then reverse-complemented back. The result
					// therefore keeps the orientation stored in the FASTA file. Sequences already
					// reversed are trimmed as stored.
					return reverseComplementary(getTrimmedSequenceForward(sequence, trimMode, sPos, ePos, Math.abs(queryFrame), keepFrame));
					
				} else {
					return getTrimmedSequenceForward(sequence, trimMode, sPos, ePos, Math.abs(queryFrame), keepFrame);
				}
			} else return null;
		} else throw new Exception("Sequennce not found");
	}
	
	/**
	 * Trims the sequence for positive frames
	 */
	public String getTrimmedSequenceForward(String sequence, SequenceTrimmerOperations operation, int startIndex, int endIndex, int queryFrame, boolean keepFrame) {
		// Both scans are phased by startIndex - 1, so only codons in the query's own reading frame
		// are considered. The stop list covers the whole sequence, including stops upstream of the
		// query, which getStartingEnd relies on.
		List<Integer> listStartIndices = this.getStartCodonsForward(sequence, startIndex);
		List<Integer> listEndIndices = this.getEndCodonsForward(sequence, startIndex);
		
		int start = 0;
		int end = sequence.length();
		boolean endFound = false;
		boolean startFound = false;
		boolean startingEndFound = false;
		
		/* Position right after the last in-frame end codon at or upstream of the start index */
		int startingEnd = getStartingEnd(listEndIndices, startIndex);
		
		/* Get first *end* (count forward from end index found) */
		if(listEndIndices.size() > 0) {
			int eIndex = 0;
			int ePos = listEndIndices.get(eIndex);
			// Stops on the last entry, so ePos ends up as the final stop when none reaches
			// endIndex. The following check then leaves end at the sequence length.
			while(eIndex < listEndIndices.size() - 1 && ePos < endIndex) {
				eIndex++;
				ePos = listEndIndices.get(eIndex); 
			}
			// end is the index of the stop codon itself, so substring(start, end) leaves the stop
			// codon out.
			if(ePos >= endIndex) {
				endFound = true;
				end = ePos;
			}
		} 
		
		/* Get first *start* (count back from start index found) */
		if(listStartIndices.size() > 0) {
			int sIndex = 0;
			int sPos = listStartIndices.get(sIndex);
			// Every entry is at most startIndex - 1, so this loop never advances. The first entry,
			// which is the closest in-frame ATG upstream, is taken.
			while(sIndex < listStartIndices.size() && sPos > startIndex) {
				sIndex++;
				sPos = listStartIndices.get(sIndex);
			}
			if(sPos <= startIndex) {
				startFound = true;
				start = sPos;
			}
			if(!startFound) {
				// no start codon: begin right after the upstream end codon
				if (startingEnd != -1) { 
					start = startingEnd;
					startingEndFound = true;
				}
			} else { 
				// A stop codon that lies between the chosen ATG and the query start wins over the
				// ATG. For example, with an ATG at 30, a stop at 60 and a start index of 90, the
				// core begins at 63. Clearing startFound and setting startingEndFound keeps the
				// keepFrame shift below from moving this start.
				if(startingEnd != -1 && startingEnd > sPos && startingEnd <= startIndex) { 
					// (Actually comparing against sPos, not startIndex!)
					start = startingEnd; // <-- if startingEnd is inner comparing to start found, take it anyway!
					startFound = false; // even if a new start was found before the upstream stop codon, take the S.E.
					startingEndFound  = true; // flag not to correct frame
				}
			}
			
		} else {
			if(startingEnd != -1) {
				start = startingEnd;
				startingEndFound = true;
			}
		}
		
		// Here start is always still 0, because it is only set together with one of the two flags.
		// Frame 2 therefore begins the output at index 1 and frame 3 at index 2.
		if(keepFrame && ! startFound && ! startingEndFound) {
			if(queryFrame == 2) {
				if(start > 0) {
					start--;
				} else {
					start++;
				}
			} else if(queryFrame == 3) {
				if(start > 1) {
					start -= 2;
				} else {
					start += 2;
				}
			}
		}
		
		if(operation.equals(SequenceTrimmerOperations.TRIM_BOTH)) {
			return sequence.substring(start, end);
		} else if(operation.equals(SequenceTrimmerOperations.TRIM_UPSTREAM)) {
			return sequence.substring(start);
		} else if (operation.equals(SequenceTrimmerOperations.TRIM_DOWNSTREAM)) {
			return sequence.substring(0, end);
		} else if(operation.equals(SequenceTrimmerOperations.MASK_BOTH)) {
			return fillForMasking('X', start) + sequence.substring(start, end) + fillForMasking('X', sequence.length() - end);
		} else if(operation.equals(SequenceTrimmerOperations.MASK_UPSTREAM)) {
			// Only the upstream part is masked. The downstream part after end is kept as is.
			return fillForMasking('X', start) + sequence.substring(start, end) + sequence.substring(end);
		} else if (operation.equals(SequenceTrimmerOperations.MASK_DOWNSTREAM)) {
			return sequence.substring(0, end) + fillForMasking('X', sequence.length() - end);
		} else if (operation.equals(SequenceTrimmerOperations.CORE_UPPERCASE)) {
			return sequence.substring(0, start).toLowerCase() + sequence.substring(start, end).toUpperCase() + sequence.substring(end).toLowerCase();
		} else {
			return sequence.substring(start, end);
		}
	}
	
	/**
	 * Trims the sequence for negative frames (already complemented and reversed)
	 */
	public String getTrimmedSequenceReverse(String sequence, SequenceTrimmerOperations trimMode, int startIndex, int endIndex, int queryFrame, boolean keepFrame) {
		// The stop search uses the reverse-strand codons, with the same start and end selection as
		// the forward method. The mode argument is not consulted, and the core is always cut out.
		List<Integer> listStartIndices = this.getStartCodonsReverse(sequence, startIndex);
		List<Integer> listEndIndices = this.getEndCodonsReverse(sequence, startIndex);
		
		int start = 0;
		int end = sequence.length();
		boolean endFound = false;
		boolean startFound = false;
		boolean startingEndFound = false;
		
		/* Position right after the last in-frame end codon at or upstream of the start index */
		int startingEnd = getStartingEnd(listEndIndices, startIndex);
		
		/* Get first *end* (count forward from end index found) */
		if(listEndIndices.size() > 0) {
			int eIndex = 0;
			int ePos = listEndIndices.get(eIndex);
			while(eIndex < listEndIndices.size() - 1 && ePos < endIndex) {
				eIndex++;
				ePos = listEndIndices.get(eIndex); 
			}
			if(ePos >= endIndex) {
				endFound = true;
				end = ePos;
			}
		} 
		
		/* Get first *start* (count back from start index found) */
		if(listStartIndices.size() > 0) {
			int sIndex = 0;
			int sPos = listStartIndices.get(sIndex);
			while(sIndex < listStartIndices.size() && sPos > startIndex) {
				sIndex++;
				sPos = listStartIndices.get(sIndex);
			}
			if(sPos <= startIndex) {
				startFound = true;
				start = sPos;
			}
			if(!startFound) {
				// no start codon: begin right after the upstream end codon
				if (startingEnd != -1) { 
					start = startingEnd;
					startingEndFound = true;
				}
			} else { 
				if(startingEnd != -1 && startingEnd > sPos && startingEnd <= startIndex) { 
					// (Actually comparing against sPos, not startIndex!)
					start = startingEnd; // <-- if startingEnd is inner comparing to start found, take it anyway!
					startFound = false; // even if a new start was found before the upstream stop codon, take the S.E.
					startingEndFound  = true; // flag not to correct frame
				}
			}
			
		} else {
			if(startingEnd != -1) {
				start = startingEnd;
				startingEndFound = true;
			}
		}
		
		if(keepFrame && ! startFound && ! startingEndFound) {
			if(queryFrame == 2) {
				if(start > 0) {
					start--;
				} else {
					start++;
				}
			} else if(queryFrame == 3) {
				if(start > 1) {
					start -= 2;
				} else {
					start += 2;
				}
			}
		}
		
		return sequence.substring(start, end);
	}
	
	/**
	 * Gets the position right after the last end codon found at or before the start index
	 * @param listEndIndices
	 * @param startIndex
	 * @return position after the end codon, or -1 if none
	 */
	private int getStartingEnd(List<Integer> listEndIndices, int startIndex) {
		// Returns the first position after the last stop codon at or before startIndex. For
		// example, with stops at [12, 45, 99] and a start index of 70, it returns 48. The list is
		// sorted in place, so the caller's list ends up sorted too.
		int firstEnd = -1;
		Collections.sort(listEndIndices);
		if(listEndIndices.size() > 0) {
			int eIndex = listEndIndices.size() - 1;
			int ePos = listEndIndices.get(eIndex);
			// Walks down from the highest entry but stops at index 0. The check after the loop is
			// what rejects a list whose every entry lies past startIndex.
			while(eIndex > 0 && ePos > startIndex) {
				eIndex--;
				ePos = listEndIndices.get(eIndex);
			}
			if(ePos <= startIndex) {
				firstEnd = ePos + CODON_LENGTH;
			}
		}
		return firstEnd;
	}
	
	/**
	 * Gets a list with the start codon indices (inverse order) searching backwards (in frame) from the specified index with positive frame sequences 
	 */
	public List<Integer> getStartCodonsForward(String sequence, int qStart) {
		List<Integer> listStartIndices = new ArrayList<Integer>();
		// Steps back three bases at a time from the 0-based query start, so every hit shares its
		// frame. For example, qStart 10 checks indices 9, 6, 3 and 0. qStart must be at most
		// length - 2, or reading i + 2 throws.
		for(int i=(qStart-1); i >=0; i-=3) {
			if(	(sequence.charAt(i) == 'A' || sequence.charAt(i) == 'a') 
				&& (sequence.charAt(i+1) == 'T'|| sequence.charAt(i+1) == 't') 
				&& (sequence.charAt(i+2) == 'G'|| sequence.charAt(i+2) == 'g') ) 
			{
				listStartIndices.add(i);
			}
		}
		return listStartIndices;
	}
	
	/**
	 * Gets a list with the start codon indices (inverse order) searching backwards (in frame) from the specified index with negative frame sequences 
	 */
	public List<Integer> getStartCodonsReverse(String sequence, int qStart) {
		List<Integer> listStartIndices = new ArrayList<Integer>();
		for(int i=(qStart-1); i >=0; i-=3) {
			if(	(sequence.charAt(i) == 'C' || sequence.charAt(i) == 'c') 
				&& (sequence.charAt(i+1) == 'A'|| sequence.charAt(i+1) == 'a') 
				&& (sequence.charAt(i+2) == 'T'|| sequence.charAt(i+2) == 't') ) 
			{
				listStartIndices.add(i);
			}
		}
		return listStartIndices;
	}
	
	/**
	 * Gets a list with the end codon indices (order) searching forward (in frame) from the specified index with positive frames 
	 */
	public List<Integer> getEndCodonsForward(String sequence, int qStart) {
		List<Integer> listEndIndices = new ArrayList<Integer>();
		// Phase of the 0-based query start. For example, qStart 11 gives a shift of 1, so the scan
		// tests 1, 4, 7 and so on. The results come out in ascending order.
		int shift = (qStart-1) % 3;
		for(int i=shift; i < sequence.length() - 2; i+=3) {
			if(sequence.charAt(i) == 'T' || sequence.charAt(i) == 't') {
				if(sequence.charAt(i+1) == 'A' || sequence.charAt(i+1) == 'a') {
					if(sequence.charAt(i+2) == 'G' || sequence.charAt(i+2) == 'g'
						|| sequence.charAt(i+2) == 'A' || sequence.charAt(i+2) == 'a') 
					{
						listEndIndices.add(i);
					}
				} else if((sequence.charAt(i+1) == 'G' || sequence.charAt(i+1) == 'g')
					&& (sequence.charAt(i+2) == 'A' || sequence.charAt(i+2) == 'a')) {
						listEndIndices.add(i);
					} 
				
			}
		}
		return listEndIndices;
	}
	
	/**
	 * Gets a list with the end codon indices (order) searching forward (in frame) from the specified index with negative frames
	 */
	public List<Integer> getEndCodonsReverse(String sequence, int qStart) {
		List<Integer> listEndIndices = new ArrayList<Integer>();
		int shift = (qStart-1) % 3;
		// Matches TTA, TCA and CTA, the reverse complements of TAA, TGA and TAG. A codon filling
		// the last three bases is tested as well.
		for(int i=0 + shift; i < sequence.length() - 2; i+=3) {
			if(sequence.charAt(i) == 'T' || sequence.charAt(i) == 't') {
				if(sequence.charAt(i+1) == 'T' || sequence.charAt(i+1) == 't') {
					if(sequence.charAt(i+2) == 'A' || sequence.charAt(i+2) == 'a') {
						listEndIndices.add(i);	
					}
				} else if(sequence.charAt(i+1) == 'C' || sequence.charAt(i+1) == 'c') {
					if(sequence.charAt(i+2) == 'A' || sequence.charAt(i+2) == 'a') {
						listEndIndices.add(i);	
					}
				}
			} else if(sequence.charAt(i) == 'C' || sequence.charAt(i) == 'c') {
				if(sequence.charAt(i+1) == 'T' || sequence.charAt(i+1) == 't') {
					if(sequence.charAt(i+2) == 'A' || sequence.charAt(i+2) == 'a') {
						listEndIndices.add(i);	
					}
				}
			}
		}
		
		Collections.sort(listEndIndices);
		return listEndIndices;
	}
	
	public void calculateIndices(String sequence, int frame) throws IOException {
		// Frames -2 and -3 start one and two bases further from the end. For example, a length of
		// 10 with frame -1 writes 8, 5, 2 and -1.
		int startPos = sequence.length() - 1;
		if(frame == -2) {
			startPos = sequence.length() - 2;
		} else if(frame == -3) {
			startPos = sequence.length() - 3;
		}
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("/home/researcher/Escritorio/indices.txt")));
		try {
			for(int i=startPos; i>=0; i=i-3) {
				writer.append(String.valueOf(i-1));
				writer.newLine();
			}
		}
		finally {
			writer.close();
		}
		 
	}
	
	/**
	 * Calculates the reverse and complement of the sequence specified
	 * @param sequence sequence considering own frame
	 */
	public String reverseComplementary(String sequence) {
		// Walks from the last character back while complementing. Gaps and N map to themselves,
		// and any other character is copied unchanged.
		StringBuilder builder = new StringBuilder();
		for(int i=sequence.length()-1; i >=0; i--) {
			char c = sequence.charAt(i);
			switch (c) {
			case '-':
				builder.append('-');
				break;
			case 'A':
				builder.append('T');
				break;
			case 'C':
				builder.append('G');
				break;
			case 'G':
				builder.append('C');
				break;
			case 'N':
				builder.append('N');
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
			case 'n':
				builder.append('n');
				break;
			case 't':
				builder.append('a');
				break;
			default:
				builder.append(c);
				break;
			}
		}
		return builder.toString();
	}
	
	/**
	 * Calculates the complementary sequence for the sequence specified
	 * @param sequence sequence considering reversed frame
	 */
	public String complementary(String sequence) {
		// Complements in place, without reversing, using the same mapping as reverseComplementary.
		StringBuilder builder = new StringBuilder();
		for(int i=0; i<sequence.length(); i++) {
			char c = sequence.charAt(i);
			switch (c) {
			case '-':
				builder.append('-');
				break;
			case 'A':
				builder.append('T');
				break;
			case 'C':
				builder.append('G');
				break;
			case 'G':
				builder.append('C');
				break;
			case 'N':
				builder.append('N');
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
			case 'n':
				builder.append('n');
				break;
			case 't':
				builder.append('a');
				break;
			default:
				builder.append(c);
				break;
			}	
		}
		return builder.toString();
	}

}
