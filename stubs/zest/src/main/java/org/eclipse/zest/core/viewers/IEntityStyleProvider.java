/*
 * Stand-in for Zest (org.eclipse.zest.core.viewers.IEntityStyleProvider), which no registry serves:
 * the look of each node, asked by the GraphViewer when it draws the node. A null colour keeps the
 * default one.
 */
package org.eclipse.zest.core.viewers;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;

public interface IEntityStyleProvider {

	/** Background of the node while it is selected; nodes are not selectable in this stand-in. */
	public Color getNodeHighlightColor(Object entity);

	public Color getBorderColor(Object entity);

	/** Border of the node while it is selected; nodes are not selectable in this stand-in. */
	public Color getBorderHighlightColor(Object entity);

	public int getBorderWidth(Object entity);

	public Color getBackgroundColour(Object entity);

	public Color getForegroundColour(Object entity);

	/** Figure shown while the pointer rests on the node; null for none. */
	public IFigure getTooltip(Object entity);

	/** Whether the node is enlarged under the pointer; this stand-in draws no fisheye view. */
	public boolean fisheyeNode(Object entity);
}
