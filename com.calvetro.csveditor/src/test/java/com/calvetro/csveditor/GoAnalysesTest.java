/*
 * Checks the GO analyses on one worksheet that is opened once for the whole class, after
 * AnnotationData.writeGoGraph() has prepared the GO graph. The worksheet's GO column mixes
 * biological process terms at two depths with one molecular function term. display() and
 * distribution() each start an action with later(), set its dialog's private combos on the UI
 * thread, press a button, and return what the tests inspect: the graph window's shell, or the
 * dataset of the chart produced. Because the editor is shared by all tests, tests close only the
 * windows they open. distribution() relies on StatisticsPlotsTest to wait for the action to end
 * and to collect the charts.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphNode;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.goAnnotation.DisplayGraphAction;
import com.calvetro.csveditor.actions.goAnnotation.StatisticsByDepthAction;
import com.calvetro.csveditor.dialogs.goAnnotation.DisplayGraphDialog;
import com.calvetro.csveditor.dialogs.goAnnotation.StatisticsByDepthDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.goAnnotation.GOTermNode;

/**
 * Statistics › GO analyses: the GO graph (drawn and as a table) and the GO distributions of a
 * worksheet's biological process terms, from the pipeline database's GO graph.
 */
public class GoAnalysesTest {

	/** A GO column over the graph: one term at level 1, one at level 2 (twice), one function. */
	private static final String WORKSHEET = "\"Name\";\"GO\"\n\"seq1\";\"[P]GO:9990002:stats branch A\"\n"
			+ "\"seq2\";\"[P]GO:9990004:stats leaf;[F]GO:9990010:stats function\"\n\"seq3\";\"[P]GO:9990004:stats leaf\"\n";

	/**
	 * Shared by every test. It is opened in openWorksheet and closed only after all tests have
	 * run.
	 */
	private static CSVEditor editor;

	@BeforeAll
	public static void openWorksheet() throws Exception {
		// The graph is written before the worksheet is opened, so it is ready before any action
		// reads it.
		AnnotationData.writeGoGraph();
		editor = open(write(Files.createTempDirectory("go").toFile(), "go.csv", WORKSHEET));
	}

	@AfterAll
	public static void closeWorksheet() throws Exception {
		closeEditors();
	}

	/** Display graph's dialog on the biological process terms, with the button pressed. */
	static Shell display(String button) throws Exception {
		// Cleared so that a test can wait for the exact number of messages this run adds.
		messages.clear();
		later(() -> new DisplayGraphAction(editor).run());
		DisplayGraphDialog dialog = dialog(DisplayGraphDialog.class);
		// Only the biological process domain is chosen, which leaves seq2's function term out of
		// every result.
		ui(() -> WorksheetFiles.<Combo> field(dialog, "domainCombo").setText("Biological process"));
		press(dialog.getShell(), button);
		// Both buttons open a window titled "Gene Ontology graph", which is looked up by that
		// title.
		return shell("Gene Ontology graph");
	}

	@Test
	public void displayGraphDrawsTheTermsAndTheirAncestorsLevelByLevelBelowTheRoot() throws Exception {
		Shell shell = display("Display graph...");
		// Waiting for exactly one message holds the test until the action has reported back,
		// before the graph is read.
		waitFor(() -> messages.size() == 1);
		Graph graph = ui(() -> find(shell, Graph.class).get(0));
		Map<String, GraphNode> nodes = new HashMap<String, GraphNode>();
		for (GraphNode node : graph.getNodes())
			nodes.put(((GOTermNode) node.getData()).getAccession(), node);
		// GO:9990003 is not in the worksheet yet is drawn, and it is marked virtual, while the
		// worksheet's own terms are not. Two connections join the three nodes.
		assertEquals(Arrays.asList("GO:9990002", "GO:9990003", "GO:9990004"), nodes.keySet().stream().sorted().toList());
		assertTrue(((GOTermNode) nodes.get("GO:9990003").getData()).isVirtual());
		assertFalse(((GOTermNode) nodes.get("GO:9990004").getData()).isVirtual());
		assertEquals(2, graph.getConnections().size());
		// Layout positions are set after the nodes exist, so the x bounds are polled until the
		// leaf sits at 170, to the right of the level 1 term at 90.
		waitFor(() -> nodes.get("GO:9990004").getNodeFigure().getBounds().x == 170
				&& nodes.get("GO:9990002").getNodeFigure().getBounds().x == 90);
		ui(() -> shell.close());
	}

	@Test
	public void displayTableListsTheTermsByLevel() throws Exception {
		Shell shell = display("Display table...");
		Browser browser = ui(() -> find(shell, Browser.class).get(0));
		// The browser fills in its HTML asynchronously, so the wait looks for the deepest term
		// before the page is checked.
		waitFor(() -> browser.getText().contains("GO:9990004"));
		String html = ui(() -> browser.getText());
		assertTrue(html.contains("Level 0") && html.contains("Level 1") && html.contains("Level 2"), html);
		// "stats branch B" is not named in the worksheet, so the table also lists graph terms the
		// worksheet does not use.
		assertTrue(html.contains("stats branch B"), html);
		ui(() -> shell.close());
	}

	/** Runs GO distributions on the biological process terms with the output type's label. */
	static CategoryDataset distribution(String output, String chartTitle) throws Exception {
		// Set once run() has returned on the UI thread. waitForEnd polls this flag before any
		// chart is read.
		AtomicBoolean ended = new AtomicBoolean();
		later(() -> {
			new StatisticsByDepthAction(editor).run();
			ended.set(true);
		});
		StatisticsByDepthDialog dialog = dialog(StatisticsByDepthDialog.class);
		ui(() -> {
			WorksheetFiles.<Combo> field(dialog, "domainCombo").setText("Biological process");
			WorksheetFiles.<Combo> field(dialog, "goColumnCombo").setText("GO");
		});
		// For "GO terms count" no button is pressed, so that output is the dialog's default. The
		// other output is selected by pressing "GO terms count" and then its own label.
		if (output.equals("Sequence count by level")) {
			press(dialog.getShell(), "GO terms count");
			press(dialog.getShell(), output);
		}
		press(dialog.getShell(), "OK");
		StatisticsPlotsTest.waitForEnd(ended);
		// Charts are matched by the start of their title, so anything after the given text is
		// ignored. The first match is returned.
		for (Map.Entry<String, JFreeChart> chart : StatisticsPlotsTest.charts().entrySet())
			if (chart.getKey().startsWith(chartTitle))
				return ((CategoryPlot) chart.getValue().getPlot()).getDataset();
		throw new AssertionError("no chart " + chartTitle + " in " + StatisticsPlotsTest.charts().keySet());
	}

	@Test
	public void goDistributionsCountTheSequencesOfEachTermAndOfEachLevel() throws Exception {
		// Removing charts from earlier runs makes the title search find only this run's chart.
		StatisticsPlotsTest.clearStatsView();
		CategoryDataset terms = distribution("GO terms count", "Gene Ontology terms distribution (Biological process");
		// "stats leaf" (seq2 and seq3, count 2) comes before "stats branch A" (seq1, count 1).
		assertEquals(Arrays.asList("stats leaf", "stats branch A"), terms.getColumnKeys());
		assertEquals(2, terms.getValue("Sequences", "stats leaf").intValue());

		CategoryDataset levels = distribution("Sequence count by level", "Gene Ontology sequences per level (Biological process");
		assertEquals(Arrays.asList("1", "2"), levels.getColumnKeys());
		// Level 1 holds only seq1, and level 2 holds seq2 and seq3, giving counts 1 and 2.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(levels.getValue("Sequences", "1").intValue(),
				levels.getValue("Sequences", "2").intValue()));
	}
}
