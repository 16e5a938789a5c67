package com.calvetro.csveditor.goAnnotation;

/**
 * An edge of the GO graph between two term nodes, from the parent (source) to the child
 * (destination), with a label.
 */
public class GOTermNodeConnection {

	private final String id;
	private final String label;
	private final GOTermNode source;
	private final GOTermNode destination;

	public GOTermNodeConnection(String id, String label, GOTermNode source, GOTermNode destination) {
		this.id = id;
		this.label = label;
		this.source = source;
		this.destination = destination;
	}

	public String getLabel() {
		return this.label;
	}

	public GOTermNode getSource() {
		return this.source;
	}

	public GOTermNode getDestination() {
		return this.destination;
	}
}
