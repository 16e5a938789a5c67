/*
 * Builds the node list for the GO graph in its constructor. Each input term that passes the count,
 * score and depth filters becomes a node, and its parents that are no deeper than it are pulled in
 * recursively, as virtual nodes when they are outside the input set. Links are first collected as
 * GOTermNodeConnection objects; after the walk, each connection's source is added to its
 * destination's connected list, which the Zest content provider reads.
 */
package com.calvetro.csveditor.goAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphModelContentProvider {
	
	private List<GOTermNodeConnection> connections;
	private List<GOTermNode> nodes = new ArrayList<GOTermNode>();
	private int level;
	private Set<GOTerm> termsSet;	
	/**
	 * Keyed by accession; it both stops repeat visits and lets a child find its parent's node.
	 */
	private Map<String, GOTermNode> termsNodesMap;
	private int sequenceMinimum;
	private double	nodeScoreThreshold;
	
	public GraphModelContentProvider(int level, int sequenceMinimum, double nodeScoreThreshold, Set<GOTerm> termsSet) {
		this.connections = new ArrayList<GOTermNodeConnection>();
		this.level = level;
		this.termsSet = termsSet;
		this.sequenceMinimum = sequenceMinimum;
		this.nodeScoreThreshold = nodeScoreThreshold;
		this.termsNodesMap = new HashMap<String, GOTermNode>();
		
		for (GOTerm term : termsSet) {
			recursiveDepthNodeTraversal(term);
		}
		
		for (GOTermNodeConnection connection : this.connections) {
			connection.getDestination().getConnectedTo().add(connection.getSource());
		}
	}
	
	/**
	 * E.g. with level 3 and a minimum of 5, a depth-2 term with count 7 that meets the score
	 * becomes a node, while depth 0, depth 4 or count 4 does not; a rejected term is not stored,
	 * so it is checked again when reached another way.
	 */
	private void recursiveDepthNodeTraversal(GOTerm term) {
		// Term already exists. Do not traverse recursively multiple times to improve performance
		if (this.termsNodesMap.containsKey(term.getAccession())) {
			return;
		}
		
		// Check if it should be added
		if (term.getCumulativeSequenceCount() >= sequenceMinimum &&
				term.getNodeScore() >= nodeScoreThreshold &&
				term.getDepth() > 0 &&
				term.getDepth() <= this.level) {
			// The term should be displayed
			
			GOTermNode childNode = null;
			
			if (!termsSet.contains(term)) {
				// This term was inserted by a child
				// Every term created here will be virtual
				childNode = new GOTermNode(term, true);
			} else {
				childNode = new GOTermNode(term, false);
			}
			
			this.nodes.add(childNode);
			// Stored before the parents are walked, so a path that leads back to this term stops
			// at the map check.
			this.termsNodesMap.put(term.getAccession(), childNode);			
			for (GOTerm parentTerm : term.getParentsSet()) {
				// Only parents at the same or a smaller depth are followed, e.g. a depth-3 term
				// skips a depth-4 parent.
				if (parentTerm.getDepth() <= term.getDepth()) {
					GOTermNode parentNode = null;
					if (!this.termsNodesMap.containsKey(parentTerm.getAccession())) {
						recursiveDepthNodeTraversal(parentTerm);
					}
					parentNode = this.termsNodesMap.get(parentTerm.getAccession());
					// A parent that failed the filters has no node, so no link is drawn and its
					// own parents are not reached through it.
					if (parentNode != null) {
						this.connections.add(new GOTermNodeConnection("", "", parentNode, childNode));
					}
				}
			}
		}
	}
	
	public List<GOTermNode> getNodes() {
		return this.nodes;			
	}
	
}
