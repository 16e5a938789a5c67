/*
 * Applies header edits recorded in the CSV editor to the associated FASTA file. The method parses
 * the file, sorts the modification records by the index of the FASTA record each one targets, and
 * then walks the records in parse order. It copies each one into a ".TEMP" file beside the
 * original, with that record's edits applied to its header. Only after every record has been
 * written is the original deleted and the temporary file renamed in its place. Progress counts
 * four units: parse, sort, write and replace.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.CsvModifiedRecord;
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
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class UpdateAssociatedFastaClosedRunnable implements IRunnableWithProgress 
{	
	private CSVEditor csvEditor;
	private File fastaFile;
	private String fastaFilePath;
	private FASTAReader fastaReader;
	private List<FASTAFileRecord> listFastaRecords;
	
	public UpdateAssociatedFastaClosedRunnable(CSVEditor csvEditor, File fastaFile)
	{
		this.csvEditor = csvEditor;
		this.fastaFile = fastaFile;
		this.fastaFilePath = fastaFile.getAbsolutePath();
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		List<CsvModifiedRecord> listModifiedRecords = csvEditor.getListModifiedRecords();
		
		boolean isSequence = false;
		
		monitor.beginTask("Update associated FASTA database file", 4);
		
		// With no recorded modifications the run ends as a cancellation, and the file is neither
		// parsed nor rewritten.
		if(fastaFile == null || listModifiedRecords.size() == 0)
		{
			throw new InterruptedException();
		}
		else
		{
			fastaReader = new FASTAReader(fastaFile);
			
			try 
			{				
				monitor.subTask("Parse FASTA database file");
				fastaReader.parse(false, new SubProgressMonitor(monitor, 1));
				monitor.worked(1);

				listFastaRecords = fastaReader.getFastaRecords();
				
				monitor.subTask("Sorting FASTA records");
				
				// Sorts the editor's own list in place by target record index so that it can be
				// binary-searched by the record counter; subtraction is safe here while indices
				// stay non-negative.
				Collections.sort(listModifiedRecords, new Comparator<CsvModifiedRecord>() {

					public int compare(CsvModifiedRecord o1, CsvModifiedRecord o2) {
						return o1.getFastaRowIndex()-o2.getFastaRowIndex();
					}
				});
				
				monitor.worked(1);
				
				// The reader is opened before the writer, and if the writer can't be created the
				// reader is closed here because the finally block below is not yet in force.
				RandomAccessFile raf = new RandomAccessFile(fastaFile, "r");
				
				BufferedWriter bw;
				try
				{
					bw = new BufferedWriter(new FileWriter(new File(fastaFilePath + ".TEMP")));
				}
				catch (IOException e)
				{
					raf.close();
					throw e;
				}
				boolean written = false;
		
				try
				{
					monitor.subTask("Writing updates");			
					
					// Zero-based position of the current record in parse order, which is the index
					// that modification records store.
					int seqCount = 0;		
					
					for(FASTAFileRecord fr : listFastaRecords)
					{						
						String header = fr.getDescriptionSB().toString();					
						long offset = fr.sequenceOffset();
						long length = fr.sequenceBytes();
						raf.seek(offset);				
						byte[] charBuffer = new byte[(int)length];						
						raf.read(charBuffer);
						
						// The counter is boxed to Integer, so the comparator reads it back through
						// toString and parseInt.
						int res = Collections.binarySearch(listModifiedRecords, seqCount, new Comparator<Object>() {
							
							public int compare(Object o1, Object o2) {
								return ((CsvModifiedRecord)o1).getFastaRowIndex()-Integer.parseInt(o2.toString());
							}
						});
						
						// Move back to the first modification that belongs to this sequence
						if(res >= 0)
						{	
							// The loop can step one place past the run of matches. Example:
							// indices [0,3,3,3,7] with seqCount 3 and a hit at 2 stop at 0, and
							// the check below moves back to 1. A hit at 0 stays at 0.
							while((listModifiedRecords.get(res).getFastaRowIndex() == seqCount) && (res > 0))
							{
								res--;
							}
							
							isSequence = true;							
						}
						
						if(isSequence && listModifiedRecords.get(res).getFastaRowIndex() != seqCount)
							res++;						
						
						// Applies every modification for this record in list order. String.replace
						// changes every occurrence of the old value, and each later edit sees the
						// header as already changed.
						while(isSequence)
						{				
							CsvModifiedRecord cmr = listModifiedRecords.get(res);				
							header = header.replace(cmr.getOldValue(), cmr.getNewValue());							
							
							if((listModifiedRecords.size()-1) >= (res+1))
							{
								if(listModifiedRecords.get(res+1).getFastaRowIndex() == seqCount)
								{
									res++;
								}
								else
								{
									isSequence = false;
								}
							}
							else
							{
								isSequence = false;
							}							
						}
						
						// No newline is added after the sequence bytes, so the next header follows
						// directly after whatever those bytes end with.
						bw.write(">" + header + "\n" + (new String(charBuffer)));
						
						seqCount++;
					}
					
					written = true;
					monitor.worked(1);
				}
				finally
				{					
					raf.close();
					bw.close();
					
					monitor.subTask("Replacing updated file");
					// If writing failed part way, the original stays untouched and the partial
					// ".TEMP" file is left in place.
					if(written)
					{
						fastaFile.delete();
	
						new File(fastaFilePath + ".TEMP").renameTo(new File(fastaFilePath));
					}
					
					monitor.worked(1);
					monitor.done();
				}
			}
			catch (Exception e) 
			{				
				// Errors are printed and passed on to the runner.
				e.printStackTrace();
				throw new InvocationTargetException(e);
			}
		}
	}
}
