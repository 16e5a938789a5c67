package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Finds the model rows whose cell in columnIndex matches the term, after the editor turns the term
 * and its flags into a regular expression.
 */
public class CsvSearchTermRunnable implements IRunnableWithProgress{

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	private CSVEditor csvEditor;
	private int columnIndex;
	private String term;
	private boolean exact;
	private boolean caseSensitive;
	private boolean regexp;
	private int[] matchingIndices;

	private int stepSize = 1;	// how many rows (percentage of the total loaded) need to be read before the progress bar increases its value.

	public CsvSearchTermRunnable(CSVEditor csvEditor, int columnIndex, String term, boolean exact, boolean caseSensitive, boolean regexp){
		this.csvEditor = csvEditor;
		this.columnIndex = columnIndex;
		this.term = term;
		this.exact = exact;
		this.caseSensitive = caseSensitive;
		this.regexp = regexp;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();
		this.searchTerm(monitor);
		long timeEnd = System.currentTimeMillis();
		if(this.csvEditor.getDebug())System.out.println("Selected " + decimalFormat.format(this.matchingIndices.length) + " rows in " + decimalFormat.format(timeEnd - timeStart) + "ms");
	}

	public void searchTerm(IProgressMonitor monitor) throws InterruptedException, PatternSyntaxException  {
		try{
			List<Integer> matchIndices = new ArrayList<Integer>();
			List<List<String>> model= (List) csvEditor.getModel();

			if(model.size() > 100)this.stepSize = model.size() / 100;

			monitor.beginTask("Search", model.size());
			monitor.subTask("Reading column...");

			// The escaped form replaces term in this object.
			this.term = this.csvEditor.escapeTerm(this.term, this.exact, this.caseSensitive, this.regexp);
			for(int i = 0; i < model.size(); i++){
				List<String> row = model.get(i);

				// String.matches must match the whole cell, not a substring, and each row needs at
				// least columnIndex+1 cells.
				if(row.get(this.columnIndex).matches(this.term)){
					// Table viewer @indices attribute couldn't be set in here since user cancel is required for this code.
					// If there were an @indices attribute set here, user cancel wouldn't work.
					matchIndices.add(new Integer(i));
				}

				if(i%stepSize == 0)monitor.worked(this.stepSize);

				// user cancel has to be terminated in order to make the progress bar close
				if(monitor.isCanceled())throw new InterruptedException();
			}

			// Indices are model positions in ascending order.
			this.matchingIndices = new int[matchIndices.size()];
			for(int i = 0; i<matchIndices.size(); i++){
				this.matchingIndices[i] = matchIndices.get(i);
			}

		}finally{
			monitor.done();
		}
	}

	/**
	 * Null until searchTerm completes; it also stays null when the run is canceled or the pattern
	 * fails.
	 */
	public int[] getMatchingIndices(){
		return this.matchingIndices;
	}
}
