/*
 * Scans every row of the editor's table for semicolon-separated enzyme codes and builds one
 * SequenceEnzyme per distinct code, collecting the sequence name, evidence string and species of
 * each row that mentions it. The list is kept sorted by code string. run delegates to
 * getEnzymeCodes, and the results are read afterwards through getListEC and getSpeciesList.
 * Species objects are shared through a name-keyed map, so every enzyme that mentions the same
 * species name holds the same Species instance. A column index of -1 marks the evidence or species
 * column as absent.
 */
package com.calvetro.metabolicPathEditor.data;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ExtractEcListRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;
	private int sequenceColumnIndex;
	private int enzymeCodeColumnIndex;
	private int evidenceColumnIndex;
	private int speciesColumnIndex;
	/**
	 * Rows per progress report. It stays 1 for tables of up to 199 rows, because integer division
	 * turns 100 to 199 rows into 1.
	 */
	private int stepSize = 1;
	private List<SequenceEnzyme> listSequenceEnzyme;
	/**
	 * Created only when a species column is given, so getSpeciesList returns null otherwise.
	 */
	private HashMap<String, Species> allSpecies = null;
	
	public ExtractEcListRunnable(CSVEditor csvEditor, int sequenceColumnIndex, int enzymeCodeColumnIndex, int evidenceColumnIndex, int speciesColumnIndex) {
		
		this.csvEditor = csvEditor;
		this.sequenceColumnIndex = sequenceColumnIndex;
		this.enzymeCodeColumnIndex = enzymeCodeColumnIndex;
		this.evidenceColumnIndex = evidenceColumnIndex;
		this.speciesColumnIndex = speciesColumnIndex;
		
		if(this.speciesColumnIndex != -1)
			allSpecies = new HashMap<String, Species>();
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

		getEnzymeCodes(monitor);
	}
	/**
	 * Method to parse out all possible Enzyme Codes from the current document.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getEnzymeCodes(IProgressMonitor monitor) throws InterruptedException {

		try {
			// initialize the list of sequence enzyme objects
			listSequenceEnzyme = new ArrayList<SequenceEnzyme>();

			// getting the model
			List<List<String>> model = (List<List<String>>) csvEditor.getModel();
			List<String> row;
			// initialize the pattern
			Pattern patternEC = Pattern.compile("EC:\\d+\\.\\d+(\\.\\d+)?(\\.\\d+)?");

			// exporting all the matches
			if (model.size() > 100) {
				// Splits progress into about 100 chunks. With 250 rows stepSize is 2, and
				// worked(2) is called at i = 0, 2, ..., 248, which is 125 calls totalling the 250
				// units given to beginTask.
				stepSize = model.size() / 100;
			}

			monitor.beginTask("Parse enzyme codes", model.size());

			for (int i = 0; i < model.size(); i++) {

				// get current row from the document
				row = model.get(i);
				String cellEnzymes = row.get(enzymeCodeColumnIndex).trim();

				// if the current row does not contain any EnzymeCode continue to the next one
				if (cellEnzymes.length() > 0) {

					String sequenceName = row.get(sequenceColumnIndex).trim();
					String[] tokens = cellEnzymes.split(";");

					String evidenceString = null;
					String speciesName = null;
					if(evidenceColumnIndex != -1)
						evidenceString = row.get(evidenceColumnIndex).trim();
					if(speciesColumnIndex != -1)
						speciesName = row.get(speciesColumnIndex).trim();

					// for each token
					for (String token : tokens) {

						token = token.trim();
						// check if it's a non-empty string
						if (token.length() > 0) {

							// check if the matches the pattern of Enzyme Codes
							Matcher m = patternEC.matcher(token);

							if (m.matches()) {

								// binary search of the found EC in the result list
								int index = Collections.binarySearch(listSequenceEnzyme, token, new Comparator() {
									  public int compare(Object o1, Object o2) {
									    return ((SequenceEnzyme)o1).getEnzyme().compareTo((String)o2);
									  }
									});

								if (index < 0) {

									// the EC was not found
									SequenceEnzyme se = new SequenceEnzyme(token, sequenceName);
									listSequenceEnzyme.add(-index - 1, se);
									if(evidenceString != null) {
										listSequenceEnzyme.get(-index - 1).setEvidenceCodes(evidenceString);
									}
									
									if(!StringUtils.isEmpty(speciesName)) {
										// Species are looked up by name, so a repeated name reuses
										// the instance created by its first row instead of
										// creating another.
										Species sp = null;
										if(!allSpecies.containsKey(speciesName)) {
											sp = new Species(speciesName);
											allSpecies.put(speciesName, sp);
										}
										else {
											sp = allSpecies.get(speciesName);
										}
										se.addSpecies(sp);
									}
								} else {

									// the EC is already in the list
									SequenceEnzyme se = listSequenceEnzyme.get(index);
									// A later row naming a code already in the list is added to
									// that enzyme rather than creating a duplicate entry.
									se.addSequenceToList(sequenceName);
									if(evidenceString != null) {
										se.addEvidenceCodes(evidenceString);
									}
									if(!StringUtils.isEmpty(speciesName)) {
										Species sp = null;
										if(!allSpecies.containsKey(speciesName)) {
											sp = new Species(speciesName);
											allSpecies.put(speciesName, sp);
										}
										else {
											sp = allSpecies.get(speciesName);
										}
										se.addSpecies(sp);
									}
								}
							}
						}
						
					}
				}

				if (i % stepSize == 0)
					monitor.worked(stepSize);

				// Cancellation is checked once per row. The list keeps the enzymes gathered so
				// far, and the finally block still ends the task.
				if (monitor.isCanceled())
					throw new InterruptedException();
			}

		} finally {
			monitor.done();
		}
	}

	public List<SequenceEnzyme> getListEC() {
		
		return this.listSequenceEnzyme;
	}
	
	public Collection<Species> getSpeciesList() {
		return allSpecies == null ? null : allSpecies.values();
	}
}
