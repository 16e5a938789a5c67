/*
 * Stateless helpers shared by the download and export runnables. They group enzymes by pathway,
 * sort and de-duplicate strings, weight and rank enzymes, assign map colours by rank, and count
 * distinct sequences. Several methods keep an ArrayList sorted by using Collections.binarySearch
 * and inserting at -index - 1, which gives sorted lists without duplicates.
 */
package com.calvetro.metabolicPathEditor.data;

import com.calvetro.metabolicPathEditor.main.CompositePathway;
import com.calvetro.metabolicPathEditor.main.EcWeightDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetabolicPathUtils {

	public MetabolicPathUtils() {
		
	}
	
	/**
	 * This method creates a set of EnzymePathway objects from a list of SequenceEnzyme objects
	 * @param listSequenceEnzyme
	 * @return
	 */
	public HashMap<String, EnzymePathway> getPathwaysModel(List<SequenceEnzyme> listSequenceEnzyme) {
		
		if(listSequenceEnzyme == null) {
			return null;
		}
		
		// Keyed by map name. The first EnzymePathway seen under a name becomes the shared bucket,
		// and every enzyme listing that name, including the enzyme it came from, is appended to
		// it. Later pathway objects with the same name receive nothing.
		HashMap<String, EnzymePathway> pathways = new HashMap<String, EnzymePathway>();
		List<String> matchingMapNames = new ArrayList<String>();
		
		// get the HashMap of the pathways 
		for(SequenceEnzyme se: listSequenceEnzyme) {
			
			for(int i = 0; i < se.getPathwaysCount(); i++) {
				EnzymePathway map = se.getPathway(i);
				
				if(!pathways.containsKey(map.getMapName())) {
					pathways.put(map.getMapName(), map);
				}
				
				pathways.get(map.getMapName()).addSequenceEnzyme(se);
			}
		}
		
		return pathways;
	}
	
	/**
	 * Method to return a sorted list of descriptions
	 * @param listOfNames
	 */
	public Collection<String> getSortedDescriptionList(Collection<String> listOfNames) {
		
		if(listOfNames == null) {
			return null;
		}
		
		List<String> sortedList = new ArrayList<String>();
		
		for(String desc: listOfNames) {
			
			// Null and empty strings are skipped and duplicates are dropped, so ["b", "a", "b",
			// ""] gives ["a", "b"].
			if(desc != null && desc.length() > 0) {
				
				int index = Collections.binarySearch(sortedList, desc);
				
				if(index < 0)
					sortedList.add(-index - 1, desc);
			}
		}
		
		return sortedList;
	}

	/**
	 * Weight is the sum over evidence codes of the code weight times the sequence count; e.g.
	 * codes weighted 0.5 and 2 with 3 sequences give 1.5 + 6 = 7.5.
	 */
	public void assignWeightsAndSort(List<SequenceEnzyme> matchingEnzymes) {
		/* Assign total weights and sort the records */
		final Map<String, String> mapEcWeights = EcWeightDialog.getEcWeightValues();
		
		for(SequenceEnzyme se: matchingEnzymes) {
			
			double totalWeight = 0;
			if(se.getEvidenceCodes() != null && se.getEvidenceCodes().size() > 0) {
				for(String ec: se.getEvidenceCodes()) {
					
					try {
						// A code with no weight in the map makes parseFloat throw, so that code is
						// skipped and adds nothing.
						totalWeight += Float.parseFloat(mapEcWeights.get(ec)) * se.getNumberSequences();
					} catch(Exception ex) {
						
					}
				}
			} else {
				// Without evidence codes, each sequence counts with weight 1.
				totalWeight = 1 * se.getNumberSequences();
			}
			
			se.setTotalWeight(totalWeight);
		}
		
		Collections.sort(matchingEnzymes, new Comparator<SequenceEnzyme>() {
			public int compare(SequenceEnzyme o1, SequenceEnzyme o2) {
				
				// The arguments are reversed to sort in descending order. Collections.sort is
				// stable, so equal weights keep their earlier order, and the caller's list is
				// reordered in place.
				return Double.compare(o2.getTotalWeight(), o1.getTotalWeight());
			}
		});
	}
	
	public void assignColors(List<SequenceEnzyme> matchingEnzymes, int colorMode) {
		
		/* Assign Color Codes */
		if(colorMode == 2) {
			for(int i = 0; i < matchingEnzymes.size(); i++) {
				matchingEnzymes.get(i).setColorName(CompositePathway.MAP_COLORS.get(0));
			}
		} else {
			for(int i = 0; i < matchingEnzymes.size(); i++) {
				
				if(i < CompositePathway.MAP_COLORS.size()) {
					matchingEnzymes.get(i).setColorName(CompositePathway.MAP_COLORS.get(i));
				} else {
					// Enzymes past the end of the palette reuse its last colour. With 3 colours
					// and 5 enzymes, the indexes used are 0, 1, 2, 2, 2.
					matchingEnzymes.get(i).setColorName(CompositePathway.MAP_COLORS.get(CompositePathway.MAP_COLORS.size() - 1));
				}
			}
		}
	}
	
	public int getMatchingEnzymeCount(List<SequenceEnzyme> matchingEnzymes) {
		
		List<String> uniqueNames = new ArrayList<String>();
		
		for(SequenceEnzyme se: matchingEnzymes) {
			
			for(String name: se.getListSequences()) {
				
				// A name shared by several enzymes counts once, so [s1, s2] and [s2, s3] give 3.
				int index = Collections.binarySearch(uniqueNames, name);
				
				if(index < 0)
					uniqueNames.add(-index - 1, name);
			}
		}
		
		
		return uniqueNames.size();
	}
}
