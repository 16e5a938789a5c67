/*
 * Turns the CSV editor's table into SequenceFragments for the extract runnable. Only rows whose
 * first cell is "1" are used. The association columns are joined with the separator to form the
 * name looked up in the FASTA database, the export columns are joined into the hit text, and
 * positions are parsed from two given columns when they are set. extract returns the list and also
 * keeps it for getListFragments. When no reader was passed in, the database file is parsed first.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.SequenceFragment;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.io.FASTAReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class FetchAssociatedSequencesFromFastaRunnable implements IRunnableWithProgress
{
	private CSVEditor csvEditor;
	private FASTAReader fastaReader;
	private List<SequenceFragment> listFragments;		
	private int[] exportColumnIndices;	
	private char separator;
	private int start, end;
	private File database;
	
	/**
	 * start and end are column indices of the cells that hold the fragment positions, not
	 * positions themselves.
	 */
	public FetchAssociatedSequencesFromFastaRunnable(CSVEditor csvEditor, FASTAReader fastaReader, int[] exportColumnIndices, char separator, int start, int end, File databse)
	{		
		this.csvEditor = csvEditor;
		this.fastaReader = fastaReader;
		this.exportColumnIndices = exportColumnIndices;		
		this.separator = separator;		
		this.start = start;
		this.end = end;
		this.database = databse;
	}
	
	/**
	 * Sets both position columns to -1, so every fragment has start and end -1 and covers its
	 * whole sequence.
	 */
	public FetchAssociatedSequencesFromFastaRunnable(CSVEditor csvEditor, FASTAReader fastaReader, int[] exportColumnIndices, char separator, File database)
	{
		this.csvEditor = csvEditor;		
		this.fastaReader = fastaReader;
		this.exportColumnIndices = exportColumnIndices;		
		this.separator = separator;
		this.start = -1;
		this.end = -1;
		this.database = database;
	}

	/**
	 * Every exception, checked or unchecked, reaches the runner wrapped in
	 * InvocationTargetException.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		try
		{
			extract(monitor);
		}
		catch(Exception e)
		{
			throw new InvocationTargetException(e);
		}
	}
	
	public List<SequenceFragment> extract(IProgressMonitor monitor) throws FileNotFoundException, IOException, InvalidSequenceCharacterException, SequenceTooLongException, FastaReaderNotParsedException
	{
		try
		{
			// Each row is a list of cell strings; cell 0 is the selection flag tested below.
			List<List<String>> model = (List) csvEditor.getModel();
			
			int[] associationColumnIndices = csvEditor.getAssociationColumnIndices();
			
			monitor.beginTask("Fetching associated sequences", model.size());
			
			if(fastaReader == null)
			{
				fastaReader = new FASTAReader(database);
				
				fastaReader.parse();
			}
			
			listFragments = new ArrayList<SequenceFragment>();
			
			for(List<String> row : model)
			{
				int startPos = -1, endPos = -1;				
				
				StringBuilder seqName = new StringBuilder();
				
				// Example: association columns {2, 5} with cells "chr1" and "geneA" and separator
				// ',' give "chr1,geneA". A single column uses its cell as is. An empty index array
				// throws ArrayIndexOutOfBoundsException.
				if(associationColumnIndices.length > 1)
				{
					for(int i=0;i<associationColumnIndices.length-1;i++)
					{
						seqName.append(row.get(associationColumnIndices[i]) + separator);
					}
					
					seqName.append(row.get(associationColumnIndices[associationColumnIndices.length-1]));
				}
				else
				{
					seqName.append(row.get(associationColumnIndices[0]));
				}
				
				// start and end are column indices and only start is tested. Positions are parsed
				// for selected rows only, so a non-numeric cell in a selected row fails the whole run.
				if(start != -1 && row.get(0).equals("1"))
				{
					startPos = Integer.parseInt(row.get(start));				
					endPos = Integer.parseInt(row.get(end));
				}
								
				// Only rows marked as selected are exported
				if(row.get(0).equals("1"))
				{
					StringBuilder sbuilder = new StringBuilder();
					
					// Joins the export columns in the same way as the name. The index array must
					// have at least one entry, or the final append indexes -1.
					for(int i=0;i<exportColumnIndices.length-1;i++)
					{
						sbuilder.append(row.get(exportColumnIndices[i]) + separator);
					}
					
					sbuilder.append(row.get(exportColumnIndices[exportColumnIndices.length-1]));					
					
					listFragments.add(new SequenceFragment(seqName.toString(), sbuilder.toString(), startPos, endPos));
				}
							
			}
					
			return listFragments;
		}
		finally
		{
			monitor.done();
		}		
	}	
		
	/**
	 * Null until extract has run; after that it holds the fragments from the last run.
	 */
	public List<SequenceFragment> getListFragments() 
	{
		return listFragments;
	}
}
