package com.calvetro.csveditor.goAnnotation;

import java.util.List;

import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.LayoutAlgorithm;

/**
 * A layout that moves no node, so the graph keeps the places GOGraphComposite gives the nodes,
 * level by level.
 */
public class DummyLayoutAlgorithm implements LayoutAlgorithm {

	/**
	 * @param styles layout style flags; none applies to a layout that moves nothing
	 */
	public DummyLayoutAlgorithm(int styles) {
	}

	@Override
	public void applyLayout(List<GraphNode> nodes, List<GraphConnection> connections, double x, double y, double width,
			double height) {
	}
}
