/*
 * Stand-in for Zest (org.eclipse.zest.core.widgets.GraphConnection), which no registry serves: a
 * draw2d line between two nodes of a Graph, anchored to their figures, with its label (if any) at
 * its middle.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.swt.graphics.Color;

public class GraphConnection {

	private final PolylineConnection figure = new PolylineConnection();

	/**
	 * Adds a connection from source to destination to the graph, drawn beneath the nodes.
	 */
	public GraphConnection(Graph graph, GraphNode source, GraphNode destination, String text) {
		figure.setSourceAnchor(new ChopboxAnchor(source.getNodeFigure()));
		figure.setTargetAnchor(new ChopboxAnchor(destination.getNodeFigure()));
		figure.setForegroundColor(ColorConstants.lightGray);
		if (text != null && text.length() > 0)
			figure.add(new Label(text), new MidpointLocator(figure, 0));
		graph.contents.add(figure, 0);
		graph.getConnections().add(this);
	}

	public void setLineWidth(int lineWidth) {
		figure.setLineWidth(lineWidth);
	}

	public void setLineColor(Color color) {
		figure.setForegroundColor(color);
	}

	/** The draw2d Connection drawn for this connection. */
	public IFigure getConnectionFigure() {
		return figure;
	}
}
