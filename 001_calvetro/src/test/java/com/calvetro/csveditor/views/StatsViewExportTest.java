package com.calvetro.csveditor.views;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.model.StatisticsModel;

/**
 * A chart's "Export data matrix": the chart's data written as "KEY";"COUNT"; lines.
 */
public class StatsViewExportTest {

	@Test
	public void exportDataMatrixWritesTheKeysAndCountsOfBarPieAndXyCharts() throws Exception {
		File folder = Files.createTempDirectory("export").toFile();
		java.util.List<java.util.List<String>> model = java.util.List.of(java.util.List.of("A", "1e-3"),
				java.util.List.of("A", "1e-3"), java.util.List.of("B", "0.5"));
		StatisticsModel statistics = new StatisticsModel();
		StatsView view = new StatsView();

		File bars = new File(folder, "bars.csv");
		assertTrue(view.exportBarDatasetMatrix(statistics.generateCategoryDataset(model, 0, 10, 0, new NullProgressMonitor()), bars));
		assertEquals("\"KEY\";\"COUNT\";\n\"A\";\"2\";\n\"B\";\"1\";\n", new String(Files.readAllBytes(bars.toPath())));

		File pie = new File(folder, "pie.csv");
		assertTrue(view.exportPieDatasetMatrix(statistics.generatePieDataset(model, 0, 10, 0, new NullProgressMonitor()), pie));
		assertEquals("\"KEY\";\"COUNT\";\n\"A\";\"2\";\n\"B\";\"1\";\n", new String(Files.readAllBytes(pie.toPath())));

		File xy = new File(folder, "evalues.csv");
		assertTrue(view.exportXYDatasetMatrix(statistics.generateEValueDataset(model, 1, 0, new NullProgressMonitor()), xy));
		String[] lines = new String(Files.readAllBytes(xy.toPath())).split("\n");
		assertEquals(StatisticsModel.MAX_EVALUE_EXPONENT + 2, lines.length);
		assertEquals("\"VALUE\";\"COUNT\";", lines[0]);
		assertEquals("\"0\";\"1\";", lines[1]);
		assertEquals("\"3\";\"2\";", lines[4]);
	}
}
