package com.calvetro.metabolicPathEditor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Pathway map with the enzymes attached to it; enzymes are appended without any duplicate check.
 */
public class EnzymePathway {
	
	/**
	 * The id of the map (example: map00600)
	 */
	private String mapID;
	/**
	 * The name of the pathway
	 */
	private String mapName;
	/**
	 * The set of matching EC in the current analysis
	 */
	private List<SequenceEnzyme> enzymes = new ArrayList<SequenceEnzyme>();
	
	public EnzymePathway() {
		
	}
	
	public EnzymePathway(String mapID, String mapName) {
		
		this.mapID = mapID;
		this.mapName = mapName;
	}
	
	public String getMapID() {
		return mapID;
	}
	public void setMapID(String map) {
		this.mapID = map;
	}
	public String getMapName() {
		return mapName;
	}
	public void setMapName(String nameMap) {
		this.mapName = nameMap;
	}
	
	public void addSequenceEnzyme(SequenceEnzyme se) {
		enzymes.add(se);
	}
	
	/**
	 * Returns the live list; assignWeightsAndSort and assignColors reorder and modify it in place.
	 */
	public List<SequenceEnzyme> getMatchingEnzymes() {
		return enzymes;
	}
	
}
