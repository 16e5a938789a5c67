/*
 * Wraps a GOTerm as a Zest graph vertex, with a flag for terms drawn only as parents of shown
 * terms; GraphModelContentProvider fills the connections list.
 */
package com.calvetro.csveditor.goAnnotation;

import java.util.ArrayList;
import java.util.List;

public class GOTermNode {
	
	private final GOTerm term;
	private final boolean virtual;
	private List<GOTermNode> connections;
	
	public GOTermNode(GOTerm term, boolean virtual) {
		this.term = term;
		this.virtual = virtual;
		this.connections = new ArrayList<GOTermNode>();
	}
	
	public String getId() {
		return Integer.toString(term.getDBId());
	}
	
	/**
	 * Returns the accession, not the term name, so vertex labels show accessions.
	 */
	public String getName() {
		return term.getAccession();
	}
	
	public String getAccession() {
		return term.getAccession();
	}
	
	public boolean isVirtual() {
		return this.virtual;
	}
	
	public List<GOTermNode> getConnectedTo() {
		return this.connections;
	}
	
	public int getDepth() {
		return this.term.getDepth();
	}
	
	/**
	 * E.g. name "x", cumulative count 12, score 0.5 gives "x [12] 0.5".
	 */
	public String getDetails() {
		return term.getName() + " [" + term.getCumulativeSequenceCount() + "] " + term.getNodeScore();
	}
}
