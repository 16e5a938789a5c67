/*
 * Holds the data gathered for one enzyme code and the process-wide lookup tables shared by every
 * instance. Each instance keeps a sorted, duplicate-free list of sequences, the evidence codes,
 * the pathway map ids with their descriptions, and the species it occurs in. Once species and
 * pathways have been added, applyFilterPathways narrows the pathway list to maps that all resolved
 * species share for this enzyme and drops the overview maps. It also records which species took
 * part in spFilter. Because the filter rewrites mapPathways, the indices taken by getPathway are
 * only meaningful after it runs.
 */
package com.calvetro.metabolicPathEditor.data;

import com.calvetro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SequenceEnzyme {

	/**
	 * Filled only through cacheEnzymeDesc and cacheEnzymeMap and shared by every instance; the
	 * getters return null for any code or map id never cached.
	 */
	private static HashMap<String, String> EC_TO_DESC_CACHE = new HashMap<>();
	private static HashMap<String, List<String>> EC_TO_MAPS_CACHE = new HashMap<>();
	private static HashMap<String, String> MAP_TO_DESC_CACHE = new HashMap<>();

	public static String getEnzymeDesc(String enzyme) {
		return EC_TO_DESC_CACHE.get(enzyme);
	}

	public static List<String> getEnzymeMaps(String enzyme) {
		return EC_TO_MAPS_CACHE.get(enzyme);
	}

	public static String getMapName(String mapId) {
		return MAP_TO_DESC_CACHE.get(mapId);
	}

	public static void cacheEnzymeDesc(String code, String descName) {
		EC_TO_DESC_CACHE.put(code, descName);
	}

	/**
	 * The per-code list is created on first use. Calling again with the same code and mapId
	 * appends the id a second time, while the map name is overwritten by the last call: two calls
	 * with ("c", "m1", "X") give the list [m1, m1].
	 */
	public static void cacheEnzymeMap(String code, String mapId, String mapName) {
		if (!EC_TO_MAPS_CACHE.containsKey(code)) {
			EC_TO_MAPS_CACHE.put(code, new ArrayList<>());
		}
		MAP_TO_DESC_CACHE.put(mapId, mapName);
		EC_TO_MAPS_CACHE.get(code)
				.add(mapId);
	}

	private String enzyme;
	private String enzymeName = "";
	/**
	 * Kept in ascending natural order without duplicates by addSequenceToList; the list-taking
	 * constructor stores the caller's list as given, so that order holds there only if the
	 * caller's list is already sorted.
	 */
	private List<String> listSequences = new ArrayList<>();
	/**
	 * Keyed by species name, so adding a second Species with the same name replaces the first.
	 */
	private HashMap<String, Species> speciesList = new HashMap<String, Species>();
	/**
	 * Position in this list is the index used by getPathway and counted by getPathwaysCount; the
	 * description map is keyed by the same map id.
	 */
	private List<String> mapPathways = new ArrayList<>();
	private HashMap<String, String> mapPathwaysDescription = new HashMap<>();
	private List<String> listEvidenceCodes = new ArrayList<>();
	private String colorName;
	private String colorHex;
	private int totalUniqueCount = 0;
	private double totalWeight;

	public SequenceEnzyme(){}
	
	public SequenceEnzyme(String enzyme, List<String> listSequences) {
		this.enzyme = enzyme;
		this.listSequences = listSequences;
	}

	public SequenceEnzyme(String enzyme, String sequence) {
		this.enzyme = enzyme;
		addSequenceToList(sequence);
	}

	public String getEnzyme() {
		return enzyme;
	}

	public void setEnzyme(String enzyme) {
		this.enzyme = enzyme;
	}

	public int getNumberSequences() {
		return listSequences.size();
	}

	/**
	 * Joins the sequences with ", ", giving "A, B" for [A, B] and an empty string when there are
	 * none.
	 */
	public String getSequences() {
		StringBuffer sequence = new StringBuffer();
		for (String s : listSequences) {
			if (sequence.length() == 0) {
				sequence.append(s);
			} else {
				sequence.append(", " + s);
			}
		}
		return sequence.toString();
	}

	public List<String> getListSequences() {
		return listSequences;
	}

	/**
	 * binarySearch returns -(insertion point) - 1 for a missing value, so the list stays sorted.
	 * For [A, C], adding B returns -2 and B goes in at index 1; a value already present is
	 * ignored. This relies on the list being sorted beforehand.
	 */
	public void addSequenceToList(String sequence) {
		int index = Collections.binarySearch(listSequences, sequence);
		if (index < 0) {
			listSequences.add(-index - 1, sequence);
		}
	}

	public String getEnzymeName() {
		return enzymeName;
	}

	public void setEnzymeName(String enzymeName) {
		this.enzymeName = enzymeName;
	}

	/**
	 * Adding the same map id twice puts two entries in the list but keeps only the last
	 * description.
	 */
	public void addPathway(String mapPathway, String mapPathwayDescription) {
		mapPathways.add(mapPathway);
		mapPathwaysDescription.put(mapPathway, mapPathwayDescription);
	}

	public int getPathwaysCount() {
		return mapPathways.size();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\tSequences(" + listSequences.size() + ")" + Arrays.toString(listSequences.toArray(new String[listSequences.size()])) + "\n");
		builder.append("\tEvidence codes(" + listEvidenceCodes.size() + "): " + Arrays.toString(listEvidenceCodes.toArray(new String[listEvidenceCodes.size()])) + "\n");
		builder.append("\tWeight: " + totalWeight);
		return builder.toString();
	}

	public List<String> getEvidenceCodes() {
		return listEvidenceCodes;
	}

	public void setEvidenceCodes(ArrayList<String> evidenceCodes) {
		this.listEvidenceCodes = evidenceCodes;
	}

	/**
	 * Replaces the current codes: splits on ';', trims each token and drops blank ones, so " a;
	 * ;b" becomes [a, b].
	 */
	public void setEvidenceCodes(String evidenceCodesString) {
		listEvidenceCodes = new ArrayList<>();
		String[] tokens = evidenceCodesString.split(";");
		for (String t : tokens) {
			if (t.trim()
					.length() > 0) {
				listEvidenceCodes.add(t.trim());
			}
		}
	}

	/**
	 * Same parsing as setEvidenceCodes, but appends to the existing codes and keeps any
	 * duplicates.
	 */
	public void addEvidenceCodes(String evidenceCodesString) {
		if (listEvidenceCodes == null) {
			listEvidenceCodes = new ArrayList<>();
		}
		String[] tokens = evidenceCodesString.split(";");
		for (String t : tokens) {
			if (t.trim()
					.length() > 0) {
				listEvidenceCodes.add(t.trim());
			}
		}
	}

	/**
	 * A null argument is treated as an empty list and adds nothing.
	 */
	public void addEvidenceCodes(ArrayList<String> evidenceCodes) {
		if (evidenceCodes == null) {
			evidenceCodes = new ArrayList<>();
		}
		for (String e : evidenceCodes) {
			listEvidenceCodes.add(e);
		}
	}

	public int getTotalUniqueCount() {
		return totalUniqueCount;
	}

	public void setTotalUniqueCount(int totalUniqueCount) {
		this.totalUniqueCount = totalUniqueCount;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public void setTotalWeight(double totalWeight) {
		this.totalWeight = totalWeight;
	}

	public String getColorName() {
		return colorName;
	}

	public void setColorName(String colorName) {
		this.colorName = colorName;
	}

	public String getColorHex() {
		return colorHex;
	}

	public void setColorHex(String colorHex) {
		this.colorHex = colorHex;
	}

	/**
	 * i must lie between 0 and getPathwaysCount() - 1 on the list as applyFilterPathways left it;
	 * a new EnzymePathway is built on each call.
	 */
	public EnzymePathway getPathway(int i) {
		String map = mapPathways.get(i);
		String desc = mapPathwaysDescription.get(map);
		return new EnzymePathway(map, desc);
	}

	public void addSpecies(Species species) {
		speciesList.put(species.getSpeciesName(), species);
	}

	/**
	 * Set by applyFilterPathways to '|'-separated names of resolved species that had maps for this
	 * enzyme, mixed with "Warning Code 1(name)" entries for resolved species that had none.
	 */
	private String spFilter = "";

	/**
	 * Swaps every '|' for the given delimiter, so "a|b" with ',' gives "a,b".
	 */
	public String getSpeciesFilter(char delimiter) {
		return spFilter.replace('|', delimiter);
	}

	public String getSpeciesFilter() {
		return spFilter;
	}

	/**
	 * The default leaves the overview maps out.
	 */
	public void applyFilterPathways() {
		applyFilterPathways(false);
	}

	/**
	 * Map ids removed from every filtered pathway list unless applyFilterPathways is called with
	 * true.
	 */
	static HashSet<String> overviewMaps = new HashSet<String>() {
		{
			add("map01100");
			add("map01110");
			add("map01120");
			add("map01130");
			add("map01200");
			add("map01210");
			add("map01212");
			add("map01230");
			add("map01220");
		}
	};

	/**
	 * The species step only runs when species were added, and the overview step runs in every
	 * case, even with no species at all.
	 */
	public void applyFilterPathways(boolean addOverviewMap) {
		// apply filter if species
		if (speciesList.size() > 0) {
			// Stays null until the first resolved species with maps for this enzyme; after that it
			// holds the intersection of all such map sets.
			HashSet<String> allJoin = null;
			spFilter = "";
			// HashMap iteration order decides the order of names in spFilter, not the order in
			// which species were added.
			for (Species sp : speciesList.values()) {
				// Unresolved species are skipped entirely and add neither a name nor a warning.
				if (sp.isResolved()) {
					Collection<String> ec2MapList = sp.getMapForEc(enzyme);
					if (ec2MapList != null) {
						if (allJoin == null) {
							allJoin = new HashSet<>(ec2MapList);
							spFilter = StringUtils.isEmpty(spFilter) ? sp.getSpeciesName() : spFilter + "|" + sp.getSpeciesName();
						} else {
							allJoin.retainAll(ec2MapList);
							spFilter += "|" + sp.getSpeciesName();
						}
					} else {
						if (StringUtils.isEmpty(spFilter)) {
							spFilter = "Warning Code 1(" + sp.getSpeciesName() + ")";
						} else {
							spFilter += "| Warning Code 1(" + sp.getSpeciesName() + ")";
						}
					}
				}
			}
			// With pathways [m1, m2, m3] and species maps {m1, m2} and {m2, m3}, the intersection
			// {m2} leaves [m2]. With {m1} and {m3} the intersection is empty and the list stays as
			// it was. The new order follows HashSet iteration, not the previous order.
			if (allJoin != null && allJoin.size() > 0) {
				allJoin.retainAll(mapPathways);
				mapPathways.clear();
				mapPathways.addAll(allJoin);
			}
		}

		// apply overview filter
		if (!addOverviewMap) {
			for (String ovMap : overviewMaps) {
				mapPathways.remove(ovMap);
			}

		}
	}

}
