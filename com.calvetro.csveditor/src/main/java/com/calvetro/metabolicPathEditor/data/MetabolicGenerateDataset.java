package com.calvetro.metabolicPathEditor.data;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs the extraction and the web query stages one after another, each in its own cancelable
 * progress dialog, then keeps the enzymes that have pathways.
 */
public class MetabolicGenerateDataset {

	// csv editor reference
	private CSVEditor csvEditor;
	
	// indexes of columns of interest
	private int sequenceColumnIndex;
	private int enzymeCodeColumnIndex;
	private int evidenceColumnIndex;
	private int speciesColumnIndex;
	
	private List<SequenceEnzyme> listSequenceEnzyme;
	
	private Shell shell;
	
	/**
	 * Constructor for the MetabolicGenerateDataset class
	 * @param csvEditor
	 */
	public MetabolicGenerateDataset(CSVEditor csvEditor, int sequenceColumnIndex, int enzymeCodeColumnIndex, int evidenceColumnIndex, int speciesColumnIndex) {
		
		this.csvEditor = csvEditor;
		
		// set the indexes of the specific columns
		this.sequenceColumnIndex = sequenceColumnIndex;
		this.enzymeCodeColumnIndex = enzymeCodeColumnIndex;
		this.evidenceColumnIndex = evidenceColumnIndex;
		this.speciesColumnIndex = speciesColumnIndex;
		
		shell = csvEditor.getSite().getShell();
	}
	
	/**
	 * This method will invoke the dataset generation algorithms and downloading methods
	 * in order to prepare the dataset for the metabolic path view form
	 */
	public void generateDataset() {
		
		// new runnable of type IRunnableWithProgress for extracting all possible ECs
		ExtractEcListRunnable ecRunnable = new ExtractEcListRunnable(csvEditor, sequenceColumnIndex, 
				enzymeCodeColumnIndex, evidenceColumnIndex, speciesColumnIndex);
		try {
		
			// show a progress monitor dialog
			new ProgressMonitorDialog(shell).run(true, true, ecRunnable);
		} catch (InvocationTargetException e) {
			
			// Errors and cancel are not propagated, so the next stages still run on whatever
			// partial list the previous stage left.
			if(csvEditor.getDebug()) e.printStackTrace();
		} catch (InterruptedException e) {
			// INFO cancel pressed
		}
		
		List<SequenceEnzyme> listSequenceEnzymes = ecRunnable.getListEC();
		
		// Create new runnable of type QueryEcDescriptionsRunnable and show a progress monitor dialog for query descriptions
		QueryEcDescriptionsRunnable descriptionRunnable = new QueryEcDescriptionsRunnable(listSequenceEnzymes);
		try {
		
			new ProgressMonitorDialog(shell).run(true, true, descriptionRunnable);
		} catch (InvocationTargetException e) {
			if(csvEditor.getDebug()) e.printStackTrace();
		} catch (InterruptedException e) {
			// INFO cancel pressed
		}
		
		// if sequences contain Species column, retrieve species per enzyme
		if(speciesColumnIndex != -1) {
			
			// Non-null here because ecRunnable received the same species column index.
			Collection<Species> speciesList = ecRunnable.getSpeciesList();
			// The species query is skipped when no row had a species name.
			if(!speciesList.isEmpty()) {
				// new runnable of type QuerySpeciesHTTPRunnable
				QuerySpeciesHTTPRunnable qSpeciesRunnable = new QuerySpeciesHTTPRunnable(listSequenceEnzymes, speciesList);
				try {
					new ProgressMonitorDialog(shell).run(true, true, qSpeciesRunnable);
				} catch (InvocationTargetException e) {
					if(csvEditor.getDebug()) e.printStackTrace();
				} catch (InterruptedException e) {
					// INFO cancel pressed
				}
			}
		}
		
		// Construct runnable of type QueryEcMapsRunnable and call for retrieving maps
		QueryEcMapsRunnable queryMapsRunnable = new QueryEcMapsRunnable(listSequenceEnzymes);
		try {
		
			new ProgressMonitorDialog(shell).run(true, true, queryMapsRunnable);
		} catch (InvocationTargetException e) {
			if(csvEditor.getDebug()) e.printStackTrace();
		} catch (InterruptedException e) {
			// INFO cancel pressed
		}
		
		// filter the list of SequenceEnzyme objects to keep only the Enzymes with pathways
		List<SequenceEnzyme> listFiltered = new ArrayList<SequenceEnzyme>();
		
		for(int i = 0; i < listSequenceEnzymes.size(); i++) {
			
			SequenceEnzyme e = listSequenceEnzymes.get(i);
			
			// The pathway filter is applied before counting, so only enzymes left with at least
			// one pathway are kept.
			e.applyFilterPathways();
			if(e.getPathwaysCount() > 0) {
				listFiltered.add(e);
			}
		}
		
		// sort the list based on names of Enzymes
		Collections.sort(listFiltered, new Comparator<SequenceEnzyme>() {
			public int compare(SequenceEnzyme o1, SequenceEnzyme o2) {
				
				if(o1.getEnzymeName() == null && o2.getEnzymeName() == null) {
					return 0;
				} else if(o1.getEnzymeName() == null) {
					return 1;
				} else if(o2.getEnzymeName() == null) {
					return -1;
				}
				
				return o1.getEnzymeName().compareTo(o2.getEnzymeName());
			}
		});
		
		// assign the sorted list to the global list of SequenceEnzymes
		listSequenceEnzyme = listFiltered;
	}
	
	public List<SequenceEnzyme> getListSequenceEnzyme() throws MetabolicDatasetNotParsed {
		
		// Thrown both before generateDataset has run and when no enzyme kept a pathway.
		if(listSequenceEnzyme == null || listSequenceEnzyme.size() == 0) {
			throw new MetabolicDatasetNotParsed();
		}
		
		return listSequenceEnzyme;
	}
	
	public class MetabolicDatasetNotParsed extends Exception {
		
	}
}
