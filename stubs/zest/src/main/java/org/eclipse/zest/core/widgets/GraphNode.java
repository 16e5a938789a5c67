/*
 * Stand-in for Zest (org.eclipse.zest.core.widgets.GraphNode), which no registry serves: a node of a
 * Graph, drawn as a draw2d label with the text, colours, border and tooltip its style provider gives
 * (defaults where it gives null). A press selects it, a drag moves it.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.zest.core.viewers.IEntityStyleProvider;

public class GraphNode {

	private final Object data;
	private final Label figure;
	private final LineBorder lineBorder;
	private final Color background;
	private final Color highlight;
	private final Color border;
	private final Color borderHighlight;
	private Point dragStart;
	private Point dragOrigin;

	/**
	 * Adds a node for the element to the graph, at (0, 0).
	 */
	public GraphNode(final Graph graph, Object data, String text, IEntityStyleProvider style) {
		this.data = data;
		figure = new Label(text);
		figure.setOpaque(true);
		figure.setForegroundColor(colour(style.getForegroundColour(data), ColorConstants.black));
		background = colour(style.getBackgroundColour(data), ColorConstants.white);
		highlight = colour(style.getNodeHighlightColor(data), ColorConstants.yellow);
		border = colour(style.getBorderColor(data), ColorConstants.gray);
		borderHighlight = colour(style.getBorderHighlightColor(data), ColorConstants.blue);
		lineBorder = new LineBorder(border, style.getBorderWidth(data));
		figure.setBorder(new CompoundBorder(lineBorder, new MarginBorder(2, 4, 2, 4)));
		figure.setToolTip(style.getTooltip(data));
		highlight(false);
		figure.addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent event) {
				graph.setSelection(GraphNode.this);
				dragStart = event.getLocation();
				dragOrigin = figure.getBounds().getLocation();
				// Consumed, so the figure keeps the mouse while dragged.
				event.consume();
			}
		});
		figure.addMouseMotionListener(new MouseMotionListener.Stub() {
			@Override
			public void mouseDragged(MouseEvent event) {
				Point location = dragOrigin.getTranslated(event.getLocation().getDifference(dragStart));
				setLocation(location.x, location.y);
			}
		});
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

	void highlight(boolean on) {
		figure.setBackgroundColor(on ? highlight : background);
		lineBorder.setColor(on ? borderHighlight : border);
		figure.repaint();
	}
}
