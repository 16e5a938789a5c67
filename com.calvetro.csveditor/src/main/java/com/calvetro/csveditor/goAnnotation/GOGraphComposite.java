package com.calvetro.csveditor.goAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ManhattanConnectionRouter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.zest.core.viewers.GraphViewer;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

public class GOGraphComposite extends Composite {

	private static String amigoBaseURL = "http://amigo.geneontology.org/cgi-bin/amigo/term_details?term=";

	/**
	 * GO graph composite constructor. This composite initializes a graph and displays it onscreen.
	 *
	 * @param parent
	 * @param style
	 * @param graphModel a GOGraphModel
	 * @param maximumDepth
	 * @param sequenceMinimum
	 * @param nodeScoreThreshold
	 */
	public GOGraphComposite(Composite parent, int style, final GOGraphModel graphModel, final int maximumDepth, int sequenceMinimum, double nodeScoreThreshold) {
		super(parent, style);
		this.setLayout(new FillLayout());
		// Used to draw the graph nodes and edges on screen
		final GraphViewer viewer = new GraphViewer(this, SWT.BORDER);
		// Determines what parameters the graph will display on each node and their labels
		viewer.setContentProvider(new GOZestContentProvider());
		viewer.setLabelProvider(new GOZestEntityStyleProvider());
		// Does the actual parsing of GOTerms and the associated graph model.
		GraphModelContentProvider model = new GraphModelContentProvider(maximumDepth, sequenceMinimum, nodeScoreThreshold,
				graphModel.csvTermsSet);
		viewer.setInput(model.getNodes());
		// The no-op layout keeps Zest from moving the nodes, since positions are set by hand
		// below.
		viewer.setLayoutAlgorithm(new DummyLayoutAlgorithm(0), true);
		// With initialized nodes we now determine locations for them
		Map<Integer, List<GraphNode>> depthNodesMap = new HashMap<Integer, List<GraphNode>>();
		for (int i = 0; i <= maximumDepth; i++) {
			depthNodesMap.put(i, new ArrayList<GraphNode>());
		}
		for (Object nodeObject : viewer.getGraphControl().getNodes()) {
			GraphNode graphNode = (GraphNode) nodeObject;
			GOTermNode termNode = (GOTermNode) graphNode.getData();
			// Every node's depth must lie in 0..maximumDepth, because only those keys were put in
			// the map above; any other depth gets a null list here.
			List<GraphNode> depthList = depthNodesMap.get(termNode.getDepth());
			depthList.add(graphNode);
		}
		int marginLeft = 10;
		int marginTop = 10;
		int paddingX = 80;
		int paddingY = 30;
		// j is not reset for each depth, so every node gets its own row and the depths form a
		// staircase. With two depth-0 nodes and one depth-1 node, the positions are (10,10),
		// (10,40) and (90,70).
		for (int i = 0, j = 0; i <= maximumDepth; i++) {
			for (GraphNode node : depthNodesMap.get(i)) {
				int x = i*paddingX + marginLeft;
				int y = j*paddingY + marginTop;
				node.setLocation(x, y);
				j++;
			}
		}
		// With all nodes located, edges are painted
		for (Object connectionObject : viewer.getGraphControl().getConnections()) {
			// Edges are drawn with a Manhattan router
			ManhattanConnectionRouter drManhattan = new ManhattanConnectionRouter();
			GraphConnection gc = (GraphConnection) connectionObject;
			gc.setLineWidth(1);//width of edges
			gc.setLineColor(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			Connection connectionFigure = (Connection) gc.getConnectionFigure();
			connectionFigure.setConnectionRouter(drManhattan);
		}
		// Handles double-click event on each node of the graph
		viewer.getGraphControl().addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				// Only accept event if it was a left-button click
				if (event.button == 1) {
					// Get the graph scrollbars (horizontal / vertical)
					ScrollBar vBar = viewer.getGraphControl().getVerticalBar();
					int vSelection = vBar.getSelection();			
					ScrollBar hBar = viewer.getGraphControl().getHorizontalBar();
					int hSelection = hBar.getSelection();
					// The figure where the click happened
					IFigure figure = viewer.getGraphControl().getFigureAt(event.x + hSelection, event.y + vSelection);
					if (figure != null) {
						for (Object nodeObject : viewer.getGraphControl().getNodes()) {
							GraphNode gn = (GraphNode) nodeObject;
							// The figure is matched by identity against each node's own figure to
							// find the node that was hit.
							if (gn.getNodeFigure() == figure) {
								String termName = ((GOTermNode) gn.getData()).getAccession();
								Shell shell = new Shell(Display.getCurrent());
								shell.setText("AmiGO browser");
								shell.setLayout(new FillLayout());
								shell.setSize(600, 600);
								Browser browser = new Browser(shell, SWT.NONE);
								String url = amigoBaseURL + termName;
								browser.setUrl(url);
								shell.open();
								// This loop keeps dispatching events until the browser shell is
								// closed, so the handler does not return before then.
								while (!shell.isDisposed()) {
									while (!Display.getCurrent().readAndDispatch()) {
										Display.getCurrent().sleep();
									}
								}
						    }
						}
					}
				}
			}
		});
	}
}
