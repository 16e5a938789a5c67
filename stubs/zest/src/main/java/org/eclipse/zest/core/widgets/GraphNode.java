/*
 * Stand-in for Zest (org.eclipse.zest.core.widgets.GraphNode), which no registry serves: a node of a
 * Graph, drawn as a draw2d label with the text, colours, border and tooltip its style provider gives
 * (defaults where it gives null).
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.zest.core.viewers.IEntityStyleProvider;

public class GraphNode {

	private final Object data;
	private final Label figure;

	/**
	 * Adds a node for the element to the graph, at (0, 0).
	 */
	public GraphNode(Graph graph, Object data, String text, IEntityStyleProvider style) {
		this.data = data;
		figure = new Label(text);
		figure.setOpaque(true);
		figure.setForegroundColor(colour(style.getForegroundColour(data), ColorConstants.black));
		figure.setBackgroundColor(colour(style.getBackgroundColour(data), ColorConstants.white));
		figure.setBorder(new CompoundBorder(new LineBorder(colour(style.getBorderColor(data), ColorConstants.gray),
				style.getBorderWidth(data)), new MarginBorder(2, 4, 2, 4)));
		figure.setToolTip(style.getTooltip(data));
		graph.contents.add(figure, new Rectangle(0, 0, -1, -1));
		graph.getNodes().add(this);
	}

	private static Color colour(Color given, Color fallback) {
		return given != null ? given : fallback;
	}

	public Object getData() {
		return data;
	}

	public IFigure getNodeFigure() {
		return figure;
	}

	/** Moves the node's top-left corner to (x, y) in graph coordinates. */
	public void setLocation(int x, int y) {
		figure.getParent().setConstraint(figure, new Rectangle(x, y, -1, -1));
	}
}
