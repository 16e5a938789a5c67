/*
 * Stand-in for Zest (org.eclipse.zest.core.widgets.Graph), which no registry serves: a draw2d canvas
 * holding the nodes and connections of a graph. A click selects (highlights) a node or a connection,
 * a click on the background clears the selection, a drag moves a node.
 */
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class Graph extends FigureCanvas {

	private final List<GraphNode> nodes = new ArrayList<GraphNode>();
	private final List<GraphConnection> connections = new ArrayList<GraphConnection>();
	/** The node or connection highlighted by the last click, or null. */
	private Object selection;
	/** Holds the node figures at their locations and, beneath them, the connection figures. */
	final Figure contents = new Figure();

	public Graph(Composite parent, int style) {
		// draw2d 3.2's canvas takes no SWT.BORDER.
		super(parent, style & ~SWT.BORDER);
		// Scrolling translates the drawing and leaves the contents in place, so figure coordinates
		// are graph coordinates: the canvas point plus the scroll bar selections.
		setViewport(new Viewport(true));
		contents.setLayoutManager(new XYLayout());
		contents.addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent event) {
				setSelection(null);
			}
		});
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

	/** The selected GraphNode or GraphConnection, or an empty list. */
	public List<Object> getSelection() {
		return selection == null ? Collections.emptyList() : Collections.singletonList(selection);
	}

	/** Highlights the GraphNode or GraphConnection (null: none) and tells the SWT.Selection listeners. */
	public void setSelection(Object item) {
		if (selection != null)
			highlight(selection, false);
		selection = item;
		if (item != null)
			highlight(item, true);
		notifyListeners(SWT.Selection, new Event());
	}

	private static void highlight(Object item, boolean on) {
		if (item instanceof GraphNode)
			((GraphNode) item).highlight(on);
		else
			((GraphConnection) item).highlight(on);
	}

	/** Removes every node and connection (the viewer rebuilds the graph on refresh). */
	public void clear() {
		selection = null;
		nodes.clear();
		connections.clear();
		contents.removeAll();
	}
}
