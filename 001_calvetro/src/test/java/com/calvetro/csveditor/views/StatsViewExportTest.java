package com.calvetro.csveditor.views;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.model.StatisticsModel;

/**
 * A chart's "Export data matrix" for pie and xy charts (bar charts: StatisticsPlotsTest): the
 * chart's data written as "KEY";"COUNT"; lines.
 */
public class StatsViewExportTest {

	/** Runs the view's export method of the dataset type (what the chart's menu entry calls). */
	static boolean export(String method, Class<?> datasetType, Object dataset, File file) throws Exception {
		Method export = StatsView.class.getDeclaredMethod(method, datasetType, File.class);
		export.setAccessible(true);
		return (Boolean) export.invoke(new StatsView(), dataset, file);
	}

	@Test
	public void exportDataMatrixWritesTheKeysAndCountsOfPieAndXyCharts() throws Exception {
		File folder = Files.createTempDirectory("export").toFile();
		List<List<String>> model = List.of(List.of("A", "1e-3"), List.of("A", "1e-3"), List.of("B", "0.5"));
		StatisticsModel statistics = new StatisticsModel();
		NullProgressMonitor monitor = new NullProgressMonitor();

		File pie = new File(folder, "pie.csv");
		assertTrue(export("exportPieDatasetMatrix", PieDataset.class, statistics.generatePieDataset(model, 0, 10, 0, monitor),
				pie));
		assertEquals("\"KEY\";\"COUNT\";\n\"A\";\"2\";\n\"B\";\"1\";\n", new String(Files.readAllBytes(pie.toPath())));

		File xy = new File(folder, "evalues.csv");
		assertTrue(export("exportXYDatasetMatrix", XYDataset.class, statistics.generateEValueDataset(model, 1, 0, monitor), xy));
		String[] lines = new String(Files.readAllBytes(xy.toPath())).split("\n");
		assertEquals(StatisticsModel.MAX_EVALUE_EXPONENT + 2, lines.length);
		assertEquals("\"VALUE\";\"COUNT\";", lines[0]);
		assertEquals("\"0\";\"1\";", lines[1]);
		assertEquals("\"3\";\"2\";", lines[4]);
	}
}
