/*
 * Stand-in for Zest (org.eclipse.zest.core.widgets.GraphConnection), which no registry serves: a
 * draw2d line between two nodes of a Graph, anchored to their figures, with its label (if any) at
 * its middle. A press selects it.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.swt.graphics.Color;

public class GraphConnection {

	private final Object data;
	private final PolylineConnection figure = new PolylineConnection();
	private Color lineColor = ColorConstants.lightGray;

	/**
	 * Adds a connection from source to destination to the graph, drawn beneath the nodes.
	 */
	public GraphConnection(final Graph graph, Object data, GraphNode source, GraphNode destination, String text) {
		this.data = data;
		figure.setSourceAnchor(new ChopboxAnchor(source.getNodeFigure()));
		figure.setTargetAnchor(new ChopboxAnchor(destination.getNodeFigure()));
		figure.setForegroundColor(lineColor);
		if (text != null && text.length() > 0)
			figure.add(new Label(text), new MidpointLocator(figure, 0));
		figure.addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent event) {
				graph.setSelection(GraphConnection.this);
				event.consume();
			}
		});
		graph.contents.add(figure, 0);
		graph.getConnections().add(this);
	}

	public Object getData() {
		return data;
	}

	public void setLineWidth(int lineWidth) {
		figure.setLineWidth(lineWidth);
	}

	public void setLineColor(Color color) {
		lineColor = color;
		figure.setForegroundColor(color);
	}

	/** The draw2d Connection drawn for this connection. */
	public IFigure getConnectionFigure() {
		return figure;
	}

	void highlight(boolean on) {
		figure.setForegroundColor(on ? ColorConstants.blue : lineColor);
	}
}
