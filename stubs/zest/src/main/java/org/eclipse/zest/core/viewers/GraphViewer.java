/*
 * Stand-in for Zest (org.eclipse.zest.core.viewers.GraphViewer), which no registry serves: a JFace
 * viewer that draws its input as a Graph, with a node for each element of the
 * IGraphEntityContentProvider and a connection for each element it is connected to, labelled and
 * styled by an IEntityStyleProvider label provider.
 */
package org.eclipse.zest.core.viewers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.LayoutAlgorithm;

public class GraphViewer extends ContentViewer {

	private final Graph graph;
	private LayoutAlgorithm layoutAlgorithm;

	public GraphViewer(Composite composite, int style) {
		graph = new Graph(composite, style);
		hookControl(graph);
	}

	public Graph getGraphControl() {
		return graph;
	}

	@Override
	public Control getControl() {
		return graph;
	}

	/**
	 * Sets the layout applied after each refresh; with run, applies it to the present nodes too.
	 */
	public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean run) {
		layoutAlgorithm = algorithm;
		if (run)
			applyLayout();
	}

	private void applyLayout() {
		Rectangle area = graph.getClientArea();
		layoutAlgorithm.applyLayout(graph.getNodes(), graph.getConnections(), 0, 0, area.width, area.height);
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		refresh();
	}

	/** Rebuilds the graph from the input. */
	@Override
	public void refresh() {
		graph.clear();
		if (getInput() == null)
			return;
		IGraphEntityContentProvider contentProvider = (IGraphEntityContentProvider) getContentProvider();
		Map<Object, GraphNode> nodes = new HashMap<Object, GraphNode>();
		Object[] elements = contentProvider.getElements(getInput());
		for (Object element : elements)
			findOrCreateNode(nodes, element);
		for (Object element : elements)
			for (Object related : contentProvider.getConnectedTo(element)) {
				new GraphConnection(graph, nodes.get(element), findOrCreateNode(nodes, related),
						((ILabelProvider) getLabelProvider()).getText(new EntityConnectionData()));
			}
		if (layoutAlgorithm != null)
			applyLayout();
	}

	private GraphNode findOrCreateNode(Map<Object, GraphNode> nodes, Object element) {
		GraphNode node = nodes.get(element);
		if (node == null) {
			node = new GraphNode(graph, element, ((ILabelProvider) getLabelProvider()).getText(element),
					(IEntityStyleProvider) getLabelProvider());
			nodes.put(element, node);
		}
		return node;
	}

	/** Nodes are not selectable in this stand-in. */
	@Override
	public ISelection getSelection() {
		return StructuredSelection.EMPTY;
	}

	@Override
	public void setSelection(ISelection selection, boolean reveal) {
	}
}
