/*
 * Stand-in for Zest (org.eclipse.zest.core.widgets.Graph), which no registry serves: a draw2d canvas
 * holding the nodes and connections of a graph.
 */
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class Graph extends FigureCanvas {

	private final List<GraphNode> nodes = new ArrayList<GraphNode>();
	private final List<GraphConnection> connections = new ArrayList<GraphConnection>();
	/** Holds the node figures at their locations and, beneath them, the connection figures. */
	final Figure contents = new Figure();

	public Graph(Composite parent, int style) {
		// draw2d 3.2's canvas takes no SWT.BORDER.
		super(parent, style & ~SWT.BORDER);
		// Scrolling translates the drawing and leaves the contents in place, so figure coordinates
		// are graph coordinates: the canvas point plus the scroll bar selections.
		setViewport(new Viewport(true));
		contents.setLayoutManager(new XYLayout());
		setContents(contents);
		setBackground(ColorConstants.white);
	}

	public List<GraphNode> getNodes() {
		return nodes;
	}

	public List<GraphConnection> getConnections() {
		return connections;
	}

	/**
	 * The innermost figure at the point (graph coordinates): a node's figure, a connection's figure
	 * or the contents.
	 */
	public IFigure getFigureAt(int x, int y) {
		return contents.findFigureAt(x, y);
	}

	/** Removes every node and connection (the viewer rebuilds the graph on refresh). */
	public void clear() {
		nodes.clear();
		connections.clear();
		contents.removeAll();
	}
}
