/*
 * Turns marked CSV rows into sequence fragments and writes the matching FASTA sequences to a file.
 * Either list-building extract parses the database into mFastaReader and keeps only rows whose
 * first column is "1". Each kept row becomes a fragment with a name, optional header text and
 * optional start/end positions (-1 when absent). The writing extract must run after one of them,
 * because it reads records and sequences from that same parsed reader: it sorts the records by
 * description, binary-searches each fragment name and writes a FASTA entry for every match.
 */
package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CsvEditorExtractSequences {

	/**
	 * Fragments built by the latest list-building extract; printSequenceFragments reads it, so it
	 * is null until one of them has run.
	 */
	private ArrayList<SequenceFragment> listFragments;
	/**
	 * Parsed by a list-building extract and reused without reparsing by the writing extract and
	 * getFastaOffsets.
	 */
	private FASTAReader mFastaReader;
	private CSVEditor csvEditor;
	private boolean	debug = false;
	
	public CsvEditorExtractSequences(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
	}
		
	public ArrayList<SequenceFragment> extract(ArrayList<ArrayList<String>> model, int nameColumn, 
			 int start, int end, int padding, String database, String outputFile, IProgressMonitor monitor) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException, InterruptedException {		
		try {
			monitor.beginTask("Reading associated sequences", model.size());
			
			mFastaReader = new FASTAReader(new File(database));
			mFastaReader.parse();
			
			listFragments = new ArrayList<SequenceFragment>();
			
			int counter = 0;
			for(ArrayList<String> row : model) {
				int startPos = -1;
				int endPos = -1;
				// With start -1 both positions stay -1, which the writing extract treats as the
				// whole sequence; otherwise both columns must hold integers or parseInt throws.
				if (start != -1){
					startPos = Integer.parseInt(row.get(start));
					endPos = Integer.parseInt(row.get(end));
				}
				// The header text is null here, so the written header for these fragments is a
				// bare ">".
				if (row.get(0).equals("1")) 
					listFragments.add(new SequenceFragment(row.get(nameColumn), null, startPos, endPos));
				// Counter starts at 0, so the monitor advances on rows 0, 100, 200 and so on;
				// cancellation is checked after every row.
				if (counter % 100 == 0) {
					monitor.worked(100);
				}
				counter++;
				if (monitor.isCanceled())
					throw new InterruptedException();
				}

			if (debug)
				printSequenceFragments();
			return listFragments;
		} finally {
			monitor.done();
		}
	}

	public void extract(List<SequenceFragment> sequenceFragments, int padding, String database, String outputFile, IProgressMonitor monitor) throws InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException, InterruptedException, IOException{
		monitor.beginTask("Extract sequences from FASTA database", sequenceFragments.size());
		// Sorting by description is what makes the binary search below valid; an empty database
		// path yields null here.
		List<FASTAFileRecord> listFastaRecords = getFastaOffsets(database);
		
		BufferedWriter bWriter = new BufferedWriter(new FileWriter(outputFile));
		int counter = 100;
		try
		{
			for (final SequenceFragment sf : sequenceFragments) {
				// Looks for a record whose description equals the fragment name exactly; a
				// description that cannot be loaded compares as smaller. A negative result skips
				// the fragment with no output.
				int pos = Collections.binarySearch(listFastaRecords, sf.getName(), new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						try
						{
							return ((FASTAFileRecord)o1).loadDescription().compareTo((String)o2);
						}
						catch (Exception e)
						{
							return -1;
						}
					}
				});
				
				if (pos >= 0) {
					bWriter.append(">");
					if (sf.getHit() != null)
						bWriter.append(sf.getHit());
					bWriter.newLine();
					
					String sequence = mFastaReader.getSequence(pos).toString();
					int sequenceLength = sequence.length();
					int start = 0;
					int end = sequenceLength;
					// Example: length 52, fragment 10..50, padding 5 gives 5..55, clamped to
					// 5..52. Clamping happens only when padding is positive; otherwise the stored
					// positions go straight into substring.
					if (sf.getStart() != -1)
						start = sf.getStart();
					if (sf.getEnd() != -1)
						end = sf.getEnd();
					if (padding > 0){
						start = start - padding;
						end = end + padding;
						if (start < 0)
							start = 0;
						if (end > sequenceLength)
							end = sequenceLength;
					}
					bWriter.append(sequence.substring(start, end) + "\n");					
				}
				// Counter starts at 100, so the first fragment already advances the monitor, then
				// every hundredth one does.
				if (counter % 100 == 0) {
					monitor.worked(100);
				}
				counter++;
				if (monitor.isCanceled())
					throw new InterruptedException();				
			}
		} finally {
			bWriter.close();
			monitor.done();
		}

	}

	
	/**
	 * The records always come from mFastaReader; the path only decides the early return when it is
	 * empty.
	 */
	private List<FASTAFileRecord> getFastaOffsets( String fastaFile)
	{
		List<FASTAFileRecord> fastaRecordList = null;
		
		if (fastaFile.isEmpty() ) 
		{
			System.err.println("FASTA file not found:"+ fastaFile);
			return fastaRecordList;
		}
		
		try {
			fastaRecordList = mFastaReader.getFastaRecords();
		} catch (FastaReaderNotParsedException e) {
			e.printStackTrace();
		};
		
		
		Collections.sort(fastaRecordList, new Comparator<FASTAFileRecord>()	    	
    	{
			public int compare(FASTAFileRecord o1, FASTAFileRecord o2)
			{
				try
				{
					return o1.loadDescription().compareTo(o2.loadDescription());
				}
				catch (FileNotFoundException e)
				{
					return -1;
				}
				catch (IOException e)
				{
					return -1;
				}
			}});
		return fastaRecordList;
	}

	public void printSequenceFragments()
	{
		for(SequenceFragment sf : listFragments)
			System.out.println(sf);
	}
	
	/**
	 * Builds fragments from the editor's model: the name joins the association columns and the
	 * header text joins the export columns, both with separator. This overload does not advance
	 * the monitor per row or check for cancellation.
	 */
	public ArrayList<SequenceFragment> extract(int[] associationColumnIndices, int[] exportColumnIndices, 
			char separator, int start, int end, int padding, String database, String outputFile, IProgressMonitor monitor) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException {		
			
		try {
			ArrayList<ArrayList<String>> model = (ArrayList<ArrayList<String>>) csvEditor.getModel();
			monitor.beginTask("Fetching associated sequences", model.size());
			
			mFastaReader = new FASTAReader(new File(database));
			mFastaReader.parse();
			
			listFragments = new ArrayList<SequenceFragment>();
			
			for(ArrayList<String> row : model) {
				int startPos = -1;
				int endPos = -1;
				StringBuilder seqName = new StringBuilder();
				// Example: association columns holding "chr1" and "geneA" with separator '|' give
				// the name "chr1|geneA"; a single column is used as is.
				if (associationColumnIndices.length > 1)
				{
					for (int i = 0; i < associationColumnIndices.length - 1; i++) {
						seqName.append(row.get(associationColumnIndices[i]) + separator );
					}
					seqName.append(row.get(associationColumnIndices[associationColumnIndices.length - 1]));
				}
				else 
					seqName.append(row.get(associationColumnIndices[0]));
				if (start != -1){
					startPos = Integer.parseInt(row.get(start));
					endPos = Integer.parseInt(row.get(end));
				}
				
				if (row.get(0).equals("1")) {
					StringBuilder sbuilder = new StringBuilder();
					// exportColumnIndices must not be empty, since its last element is read after
					// the loop.
					for (int i = 0; i < exportColumnIndices.length - 1; i++) {
						sbuilder.append(row.get(exportColumnIndices[i]) + separator );
					}
					sbuilder.append(row.get(exportColumnIndices[exportColumnIndices.length - 1]));
					listFragments.add(new SequenceFragment(seqName.toString(), sbuilder.toString(), startPos, endPos));
				}
			}
			if (debug)
				printSequenceFragments();
			return listFragments;
		} finally {
			monitor.done();
		}
	}
}
