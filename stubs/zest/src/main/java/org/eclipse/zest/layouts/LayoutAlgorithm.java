/*
 * Stand-in for Zest (org.eclipse.zest.layouts.LayoutAlgorithm), which no registry serves: places the
 * nodes of a graph inside an area.
 */
package org.eclipse.zest.layouts;

import java.util.List;

import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

public interface LayoutAlgorithm {

	/**
	 * Moves the nodes (with GraphNode.setLocation) inside the area x, y, width, height.
	 */
	public void applyLayout(List<GraphNode> nodes, List<GraphConnection> connections, double x, double y, double width,
			double height);
}
