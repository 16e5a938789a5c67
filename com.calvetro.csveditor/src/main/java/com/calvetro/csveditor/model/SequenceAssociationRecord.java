/*
 * Collects, for one sequence name, every position where it appears in a FASTA file and in the
 * worksheet, so one name can map to several rows on either side. Each constructor starts both
 * lists, and the add methods append in call order and keep duplicates.
 */
package com.calvetro.csveditor.model;

import java.util.ArrayList;
import java.util.List;

// Key is the name of the sequence.
// Indices are the index position of the sequence in the fasta file and the index position in the table (worksheet)
public class SequenceAssociationRecord {
	private String key;
	private List<Integer> listFastaIndices;	
	private List<Integer> listWorksheetIndices;
	
	public SequenceAssociationRecord(String key) {
		super();
		this.key = key;
		this.listFastaIndices = new ArrayList<Integer>();
		this.listWorksheetIndices = new ArrayList<Integer>();
	}
	
	public SequenceAssociationRecord(String key, int fastaIndex, int worksheetIndex) {
		super();
		this.key = key;
		this.listFastaIndices = new ArrayList<Integer>();
		this.listFastaIndices.add(fastaIndex);
		this.listWorksheetIndices = new ArrayList<Integer>();
		this.listWorksheetIndices.add(worksheetIndex);
	}
	
	/**
	 * The given lists are copied into new lists, so later changes to the caller's lists do not
	 * reach this record.
	 */
	public SequenceAssociationRecord(String key, List<Integer> fastaIndices, List<Integer> worksheetIndices) {
		super();
		this.key = key;
		this.listFastaIndices = new ArrayList<Integer>();
		this.listFastaIndices.addAll(fastaIndices);
		this.listWorksheetIndices = new ArrayList<Integer>();
		this.listWorksheetIndices.addAll(worksheetIndices);
	}
	
	public void addFastaIndex(int fastaIndex){
		if(listFastaIndices == null) listFastaIndices = new ArrayList<Integer>();
		listFastaIndices.add(fastaIndex);
	}
	
	public void addWorksheetIndex(int worksheetIndex){
		if(listWorksheetIndices == null) listWorksheetIndices = new ArrayList<Integer>();
		listWorksheetIndices.add(worksheetIndex);
	}
	
	public void addFastaIndices(List<Integer> fastaIndices){
		if(listFastaIndices == null) listFastaIndices = new ArrayList<Integer>();
		listFastaIndices.addAll(fastaIndices);
	}
	
	public void addWorksheetIndices(List<Integer> worksheetIndices){
		if(listWorksheetIndices == null) listWorksheetIndices = new ArrayList<Integer>();
		listWorksheetIndices.addAll(worksheetIndices);
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the internal list itself, as getWorksheetIndices does, so changes made through it
	 * alter this record and the count methods.
	 */
	public List<Integer> getFastaIndices() {
		return listFastaIndices;
	}
	
	public List<Integer> getWorksheetIndices() {
		return listWorksheetIndices;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[" + key + "]");
		builder.append("\n\t[F]:");
		if(listFastaIndices != null){
			for (int i : listFastaIndices) {
				builder.append(i+";");
			}
			builder.append(" ("+getFastaIndicesCount()+")");
		}
		builder.append("\n\t[W]:");
		if(listWorksheetIndices != null){
			for (int i : listWorksheetIndices) {
				builder.append(i+";");
			}
			builder.append(" ("+getWorksheetIndicesCount()+")");
		}
		return builder.toString();
	}
	
	public int getFastaIndicesCount(){
		return listFastaIndices.size();
	}
	
	public int getWorksheetIndicesCount(){
		return listWorksheetIndices.size();
	}
}
