/*
 * Writes FASTA entries for a list of fragments, cutting each one's sequence out of a database file
 * that the given reader has already indexed. run uses extractSorted. That method sorts all of the
 * reader's records by description and finds each fragment name by binary search. extract is
 * another path that asks the reader for matching records and can write several entries for one
 * fragment. For each hit, the sequence bytes are read straight from the database at the record's
 * offset, trimmed to the fragment range widened by padding, and written under a header carrying
 * the fragment's hit text.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.model.CsvEditor.SequenceFragment;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ExtractAssociatedSequencesFromFastaRunnable implements IRunnableWithProgress
{
	private List<SequenceFragment> sequenceFragments;
	private FASTAReader fastaReader;
	/**
	 * Number of positions added on each side of a fragment's range; it only applies when it is
	 * greater than zero, and the widened range is then clipped to the sequence.
	 */
	private int padding;
	private File database, output;
	
	public ExtractAssociatedSequencesFromFastaRunnable(List<SequenceFragment> sequenceFragments, FASTAReader fastaReader, int padding, File database, File output)
	{
		this.sequenceFragments = sequenceFragments;
		this.fastaReader = fastaReader;
		this.padding = padding;
		this.database = database;
		this.output = output;
	}

	/**
	 * A cancellation InterruptedException passes through unchanged so the runner sees a cancel;
	 * any other exception is wrapped in InvocationTargetException.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
	{
		try 
		{
			extractSorted(monitor);
		}
		catch (InterruptedException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new InvocationTargetException(e);
		}
	}
	
	public void extract(IProgressMonitor monitor) throws InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException, InterruptedException, IOException
	{
		monitor.beginTask("Extract sequences from sequence database", sequenceFragments.size());
		
		monitor.subTask("Reading sequence database");
		
		// The output file is created or truncated before the database is opened, so if opening the
		// database fails the finally block still closes the writer and leaves an empty output.
		BufferedWriter bWriter = new BufferedWriter(new FileWriter(output));
				
		RandomAccessFile raf = null;
						
		try
		{				
			raf = new RandomAccessFile(database, "r");
			
			for(SequenceFragment sf : sequenceFragments)			
			{				
				// Several records can come back for one name, and each gets its own entry with the
				// same hit header; an empty list writes nothing, but the fragment still counts as
				// one unit of progress.
				List<FASTAFileRecord> listRecords = fastaReader.findSortedRecords(sf.getName(), false, false);
				
				for(FASTAFileRecord ffr : listRecords)
				{
					bWriter.append(">");			
					if(sf.getHit() != null)
						bWriter.append(sf.getHit());
					bWriter.newLine();
					
					byte[] sequenceBytes = new byte[(int)ffr.sequenceBytes()];
					
					raf.seek(ffr.sequenceOffset());			
					raf.read(sequenceBytes);
					
					int sequenceLength = sequenceBytes.length;
					
					// A start or end of -1 means the sequence's first or last byte; the positions
					// are zero-based and the end is exclusive in substring. Example: start 100,
					// end 200, padding 50, length 220 gives 50..250, clipped to substring(50,
					// 220).
					int start = 0, end = sequenceLength;
					if(sf.getStart() != -1)
						start = sf.getStart();
					if(sf.getEnd() != -1)
						end = sf.getEnd();
						
					if(padding > 0)
					{
						start = start - padding;
						end = end + padding;		
						
						// Clipping happens only inside the padding branch; without padding,
						// positions outside the sequence make substring throw
						// StringIndexOutOfBoundsException.
						if(start < 0)
							start = 0;
												
						if(end > sequenceLength)
							end = sequenceLength;
					}
					
					bWriter.append(new String(sequenceBytes).substring(start, end));
					bWriter.newLine();
				}
				
				monitor.worked(1);
				
				if(monitor.isCanceled())
					throw new InterruptedException();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			bWriter.close();
			if(raf != null)
				raf.close();
			monitor.done();		
		}		
	}
	
	/**
	 * Produces at most one entry per fragment. Fragments whose name matches no record description
	 * are skipped, though they still advance the monitor.
	 */
	public void extractSorted(IProgressMonitor monitor) throws InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException, InterruptedException, IOException
	{
		monitor.beginTask("Extract sequences from sequence database", sequenceFragments.size());
		
		monitor.subTask("Reading sequence database");
		
		BufferedWriter bWriter = new BufferedWriter(new FileWriter(output));
				
		RandomAccessFile raf = null;
		
		try
		{				
			raf = new RandomAccessFile(database, "r");
			
			List<FASTAFileRecord> listRecords = fastaReader.getFastaRecords();	
			
			// Sort by description so fragments can be looked up by binary search
			Collections.sort(listRecords, new Comparator<FASTAFileRecord>() {

				public int compare(FASTAFileRecord o1, FASTAFileRecord o2) {
					return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString());			
				}
			});
			
			for(SequenceFragment sf : sequenceFragments)			
			{				
				// Only an exact match of the whole description is found. If several records share
				// a description, binarySearch returns one of them, and only that one is written.
				int res = Collections.binarySearch(listRecords, sf.getName(), new Comparator() {					
					public int compare(Object o1, Object o2) {
						return ((FASTAFileRecord) o1).getDescriptionSB().toString().compareTo((String) o2);
					}
				});
				
				if(res >= 0)
				{
					FASTAFileRecord ffr = listRecords.get(res);
				
					bWriter.append(">");			
					if(sf.getHit() != null)
						bWriter.append(sf.getHit());
					bWriter.newLine();
					
					byte[] sequenceBytes = new byte[(int)ffr.sequenceBytes()];
					
					raf.seek(ffr.sequenceOffset());			
					raf.read(sequenceBytes); 
					
					int sequenceLength = sequenceBytes.length;
					
					int start = 0, end = sequenceLength;
					if(sf.getStart() != -1)
						start = sf.getStart();
					if(sf.getEnd() != -1)
						end = sf.getEnd();
						
					if(padding > 0)
					{
						start = start - padding;
						end = end + padding;		
						
						if(start < 0)
							start = 0;
												
						if(end > sequenceLength)
							end = sequenceLength;
					}
					
					bWriter.append(new String(sequenceBytes).substring(start, end));
					bWriter.newLine();
				}				
				
				monitor.worked(1);
				
				// The InterruptedException is caught below and rethrown, so a cancelled run still
				// closes both files before it propagates.
				if(monitor.isCanceled())
					throw new InterruptedException();										
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			bWriter.close();
			if(raf != null)
				raf.close();
			monitor.done();		
		}		
	}
}
