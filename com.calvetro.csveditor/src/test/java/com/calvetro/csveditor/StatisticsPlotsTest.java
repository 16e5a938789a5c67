/*
 * Checks the numerical and categorical plots of one worksheet as charted in the Stats view; the
 * worksheet is opened once for the class after signing in. Each test drives an action through
 * plot: the action is posted to the UI thread, the test thread finds its dialog, selects columns
 * and presses OK, then polls a flag the action sets on return. Before each test every tab of the
 * view is disposed and the shared messages list is cleared, so charts() and the message assertions
 * see only the current test's output. The export test answers a native file dialog by posting key
 * events to the display.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.statistics.StatisticsCategoriesAction;
import com.calvetro.csveditor.actions.statistics.StatisticsNumericalAction;
import com.calvetro.csveditor.dialogs.statistics.StatisticsCategoryDialog;
import com.calvetro.csveditor.dialogs.statistics.StatisticsDistributionDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.StatisticsModel;
import com.calvetro.csveditor.views.StatsView;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.e3utils.PreferenceManager;

/**
 * Statistics › Plots: numerical and categorical data plots of a worksheet, charted in the Stats
 * view (the GO total through the pipeline database).
 */
public class StatisticsPlotsTest {

	/**
	 * Note has the text value fine in row 0 and every Ratio is below 1. The GO cells hold 3 [C], 2
	 * [F] and 3 [P] terms in all, the totals the GO domains chart must count.
	 */
	private static final String WORKSHEET = "\"Name\";\"Score\";\"Note\";\"Category\";\"GO\";\"EC\";\"InterPro\";\"Ratio\"\n"
			+ "\"seq1\";\"2\";\"fine\";\"A\";\"[C]GO:0005634: nucleus;[F]GO:0003677: DNA binding;[P]GO:0006351: transcription\";"
			+ "\"EC:1.1.1.1\";\"IPR000001\";\"0.5\"\n"
			+ "\"seq2\";\"3\";\"12\";\"B\";\"[C]GO:0005737: cytoplasm;[F]GO:0005524: ATP binding;[P]GO:0006412: translation\";"
			+ "\"EC:2.7.1.1\";\"IPR000002\";\"0.25\"\n"
			+ "\"seq3\";\"3\";\"7\";\"A\";\"[C]GO:0005634: nucleus;[P]GO:0006351: transcription\";\"EC:1.1.1.1\";\"IPR000001\";\"0.75\"\n";

	/**
	 * Shared by all tests and opened once, so no test closes it; only the Stats view is reset
	 * between tests.
	 */
	private static CSVEditor editor;

	@BeforeAll
	public static void openWorksheet() throws Exception {
		AnnotationData.signIn();
		editor = open(write(Files.createTempDirectory("stats").toFile(), "plots.csv", WORKSHEET));
	}

	@AfterAll
	public static void closeWorksheet() throws Exception {
		closeEditors();
	}

	@BeforeEach
	public void emptyStatsView() throws Exception {
		clearStatsView();
	}

	/** Opens the Stats view with no chart, and forgets the messages shown so far. */
	static void clearStatsView() throws Exception {
		ui(() -> {
			// showView opens the view if needed, and charts() relies on that when it looks the
			// view up with findView.
			StatsView view = (StatsView) WorkspaceUtils.showView(StatsView.ID);
			for (CTabItem item : WorksheetFiles.<CTabFolder> field(view, "tabFolder").getItems())
				item.dispose();
		});
		messages.clear();
	}

	/** The charts of the Stats view by chart title. */
	static Map<String, JFreeChart> charts() throws Exception {
		// A tab's control is either a chart itself or a composite holding several charts. The map
		// keeps tab order, and a repeated title keeps the last chart.
		return ui(() -> {
			Map<String, JFreeChart> charts = new LinkedHashMap<String, JFreeChart>();
			StatsView view = (StatsView) WorkspaceUtils.findView(StatsView.ID);
			for (CTabItem item : WorksheetFiles.<CTabFolder> field(view, "tabFolder").getItems()) {
				Control control = item.getControl();
				for (ChartComposite chart : control instanceof ChartComposite ? Arrays.asList((ChartComposite) control)
						: find((Composite) control, ChartComposite.class))
					charts.put(chart.getChart().getTitle().getText(), chart.getChart());
			}
			return charts;
		});
	}

	/** Runs the menu entry's action, selects the columns in its dialog, presses OK and waits for the action's end. */
	static void plot(IAction action, Class<? extends Dialog> dialogType, String... columns) throws Exception {
		AtomicBoolean ended = new AtomicBoolean();
		// Posted with later so this thread can go on to find and answer the dialog while run is
		// still going; the flag is set only once run returns.
		later(() -> {
			action.run();
			ended.set(true);
		});
		Dialog dialog = dialog(dialogType);
		ui(() -> {
			List list = field(dialog, "listColumns");
			// Setting the selection in code sends no Selection event, so one is sent by hand for
			// the chosen columns to take effect.
			list.setSelection(columns);
			list.notifyListeners(SWT.Selection, new Event());
		});
		press(dialog.getShell(), "OK");
		waitForEnd(ended);
	}

	/** Waits (up to a minute) until the action has ended. */
	static void waitForEnd(AtomicBoolean ended) throws Exception {
		for (int i = 0; i < 600 && !ended.get(); i++)
			Thread.sleep(100);
		assertTrue(ended.get(), "the action did not end");
	}

	@Test
	public void numericalPlotChartsTheDistributionAndATextValueIsReportedNotCharted() throws Exception {
		plot(new StatisticsNumericalAction(editor), StatisticsDistributionDialog.class, "Score");
		XYDataset dataset = ((XYPlot) charts().get("Score distribution").getPlot()).getDataset();
		// Scores 2, 3 and 3 give four points with counts 0, 0, 1 and 2, which hold the one score
		// of 2 and the two of 3.
		assertEquals(4, dataset.getItemCount(0));
		assertEquals(Arrays.asList(0.0, 0.0, 1.0, 2.0), Arrays.asList(dataset.getYValue(0, 0), dataset.getYValue(0, 1),
				dataset.getYValue(0, 2), dataset.getYValue(0, 3)));

		// Log statuses are collected while the Note column is plotted. Its text value in row 0
		// must only be reported as a message, with nothing logged and no Note chart added.
		java.util.List<IStatus> errors = new ArrayList<IStatus>();
		ILogListener logListener = (status, plugin) -> errors.add(status);
		Platform.addLogListener(logListener);
		plot(new StatisticsNumericalAction(editor), StatisticsDistributionDialog.class, "Note");
		Platform.removeLogListener(logListener);
		assertEquals(Arrays.asList(), errors);
		assertEquals(Arrays.asList("Statistics: Invalid numerical value in row: 0. Please, check this value."), messages);
		assertEquals(Set.of("Score distribution"), charts().keySet());

		// values below 1 are charted amplified, and the axis says by how much
		plot(new StatisticsNumericalAction(editor), StatisticsDistributionDialog.class, "Ratio");
		assertEquals("Ratio x10e3", ((XYPlot) charts().get("Ratio distribution").getPlot()).getDomainAxis().getLabel());
	}

	@Test
	public void categoricalPlotsChartCategoriesGoDomainsEcAndInterPro() throws Exception {
		// Four columns at once make seven charts: GO gives three per-domain charts plus the GO
		// domains total.
		plot(new StatisticsCategoriesAction(editor), StatisticsCategoryDialog.class, "Category", "GO", "EC", "InterPro");
		Map<String, JFreeChart> charts = charts();
		assertEquals(Set.of("Category distribution", "GO domains distribution [MF]", "GO domains distribution [CC]",
				"GO domains distribution [BP]", "GO domains", "EC distribution", "InterPro distribution"), charts.keySet());
		CategoryDataset category = ((CategoryPlot) charts.get("Category distribution").getPlot()).getDataset();
		assertEquals(Arrays.asList("A", "B"), category.getColumnKeys());
		CategoryDataset cellular = ((CategoryPlot) charts.get("GO domains distribution [CC]").getPlot()).getDataset();
		// The nucleus term appears twice but is one key, and keys drop the colon after the GO
		// identifier.
		assertEquals(Arrays.asList("GO:0005634 nucleus", "GO:0005737 cytoplasm"), cellular.getColumnKeys());
		CategoryDataset total = ((CategoryPlot) charts.get("GO domains").getPlot()).getDataset();
		// Traced from WORKSHEET: [C] is in all three rows, [F] in seq1 and seq2, and [P] in all
		// three.
		assertEquals(3, total.getValue("GO domains", "Cellular Component").intValue());
		assertEquals(2, total.getValue("GO domains", "Molecular Function").intValue());
		assertEquals(3, total.getValue("GO domains", "Biological Process").intValue());
	}

	/** Presses and releases a key on the X server, as the user's keyboard does. */
	static void key(int keyCode, char character) {
		// Display.post puts the events into the operating system's input queue, so they reach a
		// native dialog as typed keys do.
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event event = new Event();
			event.type = type;
			event.keyCode = keyCode;
			event.character = character;
			Display.getDefault().post(event);
		}
	}

	/**
	 * Chooses "Export data matrix" in the chart's menu and answers the file dialog by keyboard: the
	 * path then Enter, or Escape for null. The native dialog runs no other UI code meanwhile.
	 */
	static void exportDataMatrix(String path) throws Exception {
		MenuItem item = ui(() -> {
			StatsView view = (StatsView) WorkspaceUtils.findView(StatsView.ID);
			// Only the first tab is searched; the BeforeEach clearing leaves the test's one chart
			// there. The chart's context menu is read from its field popup by reflection.
			Control chart = WorksheetFiles.<CTabFolder> field(view, "tabFolder").getItem(0).getControl();
			Field popup = ChartComposite.class.getDeclaredField("popup");
			popup.setAccessible(true);
			for (MenuItem candidate : ((Menu) popup.get(chart)).getItems())
				if (candidate.getText().equals("Export data matrix"))
					return candidate;
			throw new AssertionError("no Export data matrix entry");
		});
		AtomicBoolean ended = new AtomicBoolean();
		// The entry opens a native file dialog that does not return until answered, so it is
		// posted with later and this thread types the answer.
		later(() -> {
			item.notifyListeners(SWT.Selection, new Event());
			ended.set(true);
		});
		// Gives the dialog a fixed five seconds to appear before any keys are sent.
		Thread.sleep(5000);
		if (path != null) {
			Event control = new Event();
			control.type = SWT.KeyDown;
			control.keyCode = SWT.CTRL;
			Display.getDefault().post(control);
			// Ctrl+A selects the name already in the dialog, so the typed path replaces it instead
			// of being added to it.
			key(0, 'a');
			control.type = SWT.KeyUp;
			Display.getDefault().post(control);
			for (char character : path.toCharArray())
				key(0, character);
			key(SWT.CR, '\r');
		} else {
			key(SWT.ESC, SWT.ESC);
		}
		// Polls up to 300 times at 100 ms each. At i = 19, 39 and so on, about every two seconds,
		// Escape is posted again so a dialog still open after the answer is dismissed.
		for (int i = 0; i < 300 && !ended.get(); i++) {
			Thread.sleep(100);
			if (i % 20 == 19)
				key(SWT.ESC, SWT.ESC);
		}
		assertTrue(ended.get(), "the file dialog did not close");
	}

	@Test
	public void exportDataMatrixWritesTheChartsCountsAndACancelledDialogDoesNothing() throws Exception {
		plot(new StatisticsCategoriesAction(editor), StatisticsCategoryDialog.class, "Category");
		File file = new File(Files.createTempDirectory("export").toFile(), "category.csv");
		exportDataMatrix(file.getPath());
		// Category holds A, B, A, so the matrix has A with 2 and B with 1, each cell quoted and
		// followed by the separator.
		assertEquals("\"KEY\";\"COUNT\";\n\"A\";\"2\";\n\"B\";\"1\";\n", read(file));
		assertEquals(Arrays.asList("Export data matrix: Exported successfully"), messages);
		messages.clear();
		// Escape cancels the dialog, and the expectation is no message at all.
		exportDataMatrix(null);
		assertEquals(Arrays.asList(), messages);

		// pie and xy charts write their own matrices (the view's methods the entry calls for them)
		java.util.List<java.util.List<String>> model = Arrays.asList(Arrays.asList("A", "1e-3"), Arrays.asList("A", "1e-3"),
				Arrays.asList("B", "0.5"));
		// In the model rows above the first cell is the category and the second a value: A twice
		// with 1e-3, and B once with 0.5.
		File pie = new File(file.getParentFile(), "pie.csv");
		assertTrue(export(PieDataset.class, new StatisticsModel().generatePieDataset(model, 0, 10, 0, new NullProgressMonitor()), pie));
		assertEquals("\"KEY\";\"COUNT\";\n\"A\";\"2\";\n\"B\";\"1\";\n", read(pie));
		File xy = new File(file.getParentFile(), "evalues.csv");
		assertTrue(export(XYDataset.class, new StatisticsModel().generateEValueDataset(model, 1, 0, new NullProgressMonitor()), xy));
		String[] lines = read(xy).split("\n");
		assertEquals(StatisticsModel.MAX_EVALUE_EXPONENT + 2, lines.length);
		assertEquals(Arrays.asList("\"VALUE\";\"COUNT\";", "\"0\";\"1\";", "\"3\";\"2\";"), Arrays.asList(lines[0], lines[1], lines[4]));
	}

	/** Runs the Stats view's export method of the dataset type. */
	static boolean export(Class<?> datasetType, Object dataset, File file) throws Exception {
		// The method name is built from the dataset type, for example exportPieDatasetMatrix, and
		// it runs on a new view that is never shown.
		Method export = StatsView.class.getDeclaredMethod("export" + datasetType.getSimpleName() + "Matrix", datasetType, File.class);
		export.setAccessible(true);
		return (Boolean) export.invoke(new StatsView(), dataset, file);
	}

	@Test
	public void aGoTotalPieThatCannotReachTheDatabaseIsReported() throws Exception {
		// The host preference points at port 1 of the local machine, where the test expects the
		// database to be unreachable. The finally block signs in again whatever the outcome.
		PreferenceManager.getInstance().put("ssh_host", "localhost:1");
		try {
			later(() -> new StatisticsCategoriesAction(editor).run());
			StatisticsCategoryDialog dialog = dialog(StatisticsCategoryDialog.class);
			ui(() -> WorksheetFiles.<List> field(dialog, "listColumns").setSelection(new String[] { "GO" }));
			// Pressing Bar chart and then Pie chart leaves the pie chosen for the GO total, the
			// chart that needs the database.
			press(dialog.getShell(), "Bar chart");
			press(dialog.getShell(), "Pie chart");
			press(dialog.getShell(), "OK");
			waitFor(() -> messages.contains("GO statistics: Error parsing GO values"));
			// The three per-domain charts still appear while the GO domains total does not. The
			// dialog stays open after the error and is closed with Cancel.
			assertEquals(Set.of("GO domains distribution [MF]", "GO domains distribution [CC]", "GO domains distribution [BP]"),
					charts().keySet());
			press(dialog.getShell(), "Cancel");
		} finally {
			AnnotationData.signIn();
		}
	}
}
