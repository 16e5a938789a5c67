/*
 * Runs as a progress-monitored job that matches rows of the editor's CSV model against the
 * sequence names of a FASTA or FASTQ file. run calls associate, which first loads a sorted name
 * list from the sequence file and then walks every model row. For each row it joins the chosen
 * columns with the separator and binary-searches the joined key in that list. Results build up in
 * a match counter and in a sorted list of distinct matched names, which the getters return once
 * run has finished.
 */
package com.calvetro.csveditor.csvEditor.runnables;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.SequenceFileInfo;
import com.calvetro.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvEditorLinkSequencesRunnable implements IRunnableWithProgress {

	private final String TITLE = "Associate sequence database";
	private int itemCount;
	private int stepSize;
	private int stepCounter = 0;
	private int taskSteps = 100;
	private int matchesCount = 0;
	private CSVEditor csvEditor;
	private File sequenceFile;
	private int[] csvColumns;
	private String csvSeparator;
	 
	private List<String> listSequenceNames = null;
	private List<List<String>> model;
	private List<String> listMatchingNames = new ArrayList<String>();


	public CsvEditorLinkSequencesRunnable(
			CSVEditor csvEditor, 
			File sequenceFile,
			int[] csvColumns,  
			String csvSeparator
	){


		this.csvEditor = csvEditor;
		this.sequenceFile = sequenceFile;
		this.csvColumns = csvColumns;
		this.csvSeparator = csvSeparator;

		this.model = (List<List<String>>) csvEditor.getModel();
		this.itemCount = model.size();
		// Progress is reported in taskSteps units. With 1000 rows stepSize is 10, so one unit is
		// reported every ten rows, 100 in all. Fewer than 100 rows would give zero, which would
		// break the modulo test below, so the value is raised to 1.
		this.stepSize = itemCount/taskSteps;
		if (stepSize<1)
			stepSize = 1;


	}

	public void run(IProgressMonitor monitor)
	throws InvocationTargetException, InterruptedException {

		monitor.beginTask(TITLE, taskSteps);
		try{
			associate(monitor);
		}catch(IOException e){
			throw new InvocationTargetException(e, "Cannot parse csv of sequence file: "+e.getMessage());
		}

		monitor.done();

	}

	private void associate(IProgressMonitor monitor) throws IOException, InterruptedException {

		// Must come first: scanCsvFile binary-searches listSequenceNames, which is null until this
		// call fills it with a sorted list.
		scanSequenceFile(monitor);
		scanCsvFile(monitor);
		
	}

	/**
	 * Scan the CSV file and search for the associated sequence names
	 * per every single entry.
	 * @param monitor
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void scanCsvFile(IProgressMonitor monitor)  throws IOException, InterruptedException {
		
		for (List<String> row : (List<List<String>>)csvEditor.getModel()) {
			List<String> parts = new ArrayList<String>();
			for (int c:csvColumns){
				parts.add(row.get(c+2));
			}
			String csvSequence = StringUtils.join(parts, csvSeparator);
			int res = Collections.binarySearch(listSequenceNames,csvSequence);
			if (res>=0){
				// Keeps the list sorted and free of repeats by inserting at the point that
				// binarySearch reports; a miss returning -3 inserts at index 2. matchesCount, by
				// contrast, counts every matching row, repeats included.
				int indexMatching = Collections.binarySearch(listMatchingNames,csvSequence);
				if (indexMatching<0)
					listMatchingNames.add(-indexMatching-1,csvSequence);
				matchesCount++;
			}

			if (monitor.isCanceled())
				throw new InterruptedException();

			// report progress once every stepSize rows
			if (++stepCounter % stepSize == 0)
				monitor.worked(1);			
		}
		
	}
	
	/**
	 * Scans a FASTA or FASTQ file containing all the sequences and stores
	 * a sorted string list of sequence names.
	 * @param monitor
	 */
	private void scanSequenceFile(IProgressMonitor monitor) throws IOException {
		
		SequenceFileInfo fileInfo = new SequenceFileInfo(sequenceFile);
		if (fileInfo.isFASTQ())
			listSequenceNames =  fileInfo.getSequenceNamesFastqSorted(true);
		else
			listSequenceNames =  fileInfo.getSequenceNamesFastaSorted(true);

	}
	


	/**
	 * @return the matchesCount
	 */
	public int getMatchesCount() {
		return matchesCount;
	}

	/**
	 * @return the listMatchingNames
	 */
	public List<String> getListMatchingNames() {
		return listMatchingNames;
	}



}
