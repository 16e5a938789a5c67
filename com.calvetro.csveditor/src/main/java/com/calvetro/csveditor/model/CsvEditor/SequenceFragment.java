package com.calvetro.csveditor.model.CsvEditor;

/**
 * A part of a sequence to extract from a FASTA database: the sequence name, the text written as
 * its header (null for none), and the start and end positions (-1 for the sequence's own ends).
 */
public class SequenceFragment {

	private String name;
	private String hit;
	private int start;
	private int end;

	public SequenceFragment(String name, String hit, int start, int end) {
		this.name = name;
		this.hit = hit;
		this.start = start;
		this.end = end;
	}

	public String getName() {
		return name;
	}

	public String getHit() {
		return hit;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
