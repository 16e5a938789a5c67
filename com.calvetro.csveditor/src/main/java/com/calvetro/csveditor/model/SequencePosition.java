/*
 * Pairs a hash string with the positions where it occurs, starting with the one given to the
 * constructor; duplicates are kept, and toString gives, for example, "k ([1, 4])".
 */
package com.calvetro.csveditor.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequencePosition {
	
	private String hash;
	private List<Integer> listPositions;
	
	public SequencePosition(String hash, int position) {
		super();
		this.hash = hash;
		listPositions = new ArrayList<Integer>();
		listPositions.add(position);
	}
	
	public void addPosition(int position) {
		listPositions.add(position);
	}
	
	public String getHash() {
		return hash;
	}
	
	public List<Integer> getPositions() {
		return listPositions;
	}
	
	@Override
	public String toString() {
		return hash + " (" + Arrays.toString(listPositions.toArray(new Integer[listPositions.size()])) + ")";
	}
}
