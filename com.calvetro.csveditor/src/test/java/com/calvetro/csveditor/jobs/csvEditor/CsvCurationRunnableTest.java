/*
 * Writes small semicolon-separated worksheets for sequence q1, runs CsvCurationRunnable on each
 * one and compares the rows of in_curated.csv, written beside the input. curate writes every input
 * row with length 0, so a nonzero length in the output marks a merged row. The tests cover merging
 * by distance, overlap chains, and advanced filters that merge and rename matching runs.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.csvEditor.dialogs.CsvCurationAdvancedFilter;

/**
 * Merge distance and advanced filters of Postprocessing › Curate Annotations, through the runnable
 * its dialog starts (columns: sequence, annotation, start, end, length, note).
 */
public class CsvCurationRunnableTest {

	/**
	 * The curated file must start with this same header; curate checks that and strips it before
	 * returning.
	 */
	private static final String HEADER = "\"Sequence\";\"Annotation\";\"Start\";\"End\";\"Length\";\"Note\"\n";

	/** Curates the rows (annotation, start, end, note of sequence q1) and returns the curated rows without the header. */
	private static String curate(String[][] rows, int maxDistance, CsvCurationAdvancedFilter filter, int maxLength) throws Exception {
		File folder = Files.createTempDirectory("curate").toFile();
		StringBuilder csv = new StringBuilder(HEADER);
		for (String[] r : rows)
			csv.append("\"q1\";\"" + r[0] + "\";\"" + r[1] + "\";\"" + r[2] + "\";\"0\";\"" + r[3] + "\"\n");
		File input = new File(folder, "in.csv");
		Files.write(input.toPath(), csv.toString().getBytes());
		CsvCurationRunnable runnable = new CsvCurationRunnable(input, folder, 0, 1, 2, 3, 4, -1, maxDistance);
		if (filter != null)
			runnable.setFiltering(List.of(filter), maxLength);
		runnable.run(new NullProgressMonitor());
		// The output name is the input's base name plus "_curated".
		String curated = new String(Files.readAllBytes(new File(folder, "in_curated.csv").toPath()));
		assertTrue(curated.startsWith(HEADER), curated);
		return curated.substring(HEADER.length());
	}

	@Test
	public void annotationsMergeWhenOverlappingOrCloserThanTheMaximumDistance() throws Exception {
		String[][] rows = { { "X", "100", "200", "n1" }, { "X", "230", "300", "n2" }, { "X", "400", "500", "n3" } };
		// gaps of 30 and 100
		assertEquals("\"q1\";\"X\";\"100\";\"300\";\"201\";\"n1,n2\"\n\"q1\";\"X\";\"400\";\"500\";\"0\";\"n3\"\n", curate(rows, 50, null, 0));
		// With -1 only overlapping rows could merge, and none of these overlap.
		assertEquals("\"q1\";\"X\";\"100\";\"200\";\"0\";\"n1\"\n\"q1\";\"X\";\"230\";\"300\";\"0\";\"n2\"\n\"q1\";\"X\";\"400\";\"500\";\"0\";\"n3\"\n",
				curate(rows, -1, null, 0));
	}

	@Test
	public void overlapChainsMergeWholeAndAnnotationsApartAreAllKept() throws Exception {
		// Y 190..210 overlaps the group's X but not the Y before it; the X chain overlaps pairwise.
		String[][] rows = { { "X", "100", "200", "n1" }, { "Y", "150", "180", "n2" }, { "Y", "190", "210", "n3" },
				{ "X", "300", "400", "n4" }, { "X", "350", "500", "n5" }, { "X", "480", "600", "n6" } };
		// X 300..400, 350..500 and 480..600 chain into one row, 300..600 with length 301. X
		// 100..200 overlaps the Ys but is not merged with them, because they are a different
		// annotation.
		assertEquals("\"q1\";\"X\";\"100\";\"200\";\"0\";\"n1\"\n\"q1\";\"Y\";\"150\";\"180\";\"0\";\"n2\"\n\"q1\";\"Y\";\"190\";\"210\";\"0\";\"n3\"\n"
				+ "\"q1\";\"X\";\"300\";\"600\";\"301\";\"n4,n5,n6\"\n", curate(rows, -1, null, 0));
	}

	@Test
	public void aFilterMergesMatchingRunsShorterThanTheMaximumLengthAndRenamesThem() throws Exception {
		CsvCurationAdvancedFilter filter = new CsvCurationAdvancedFilter();
		filter.column = 1;
		filter.rename = "X joined";
		filter.terms = List.of("x");
		String[][] rows = { { "X", "100", "200", "n1" }, { "X", "150", "300", "n2" } };
		// The term "x" matches "X". The run 100..300 has length 201, which is under 1000, so it
		// merges and is renamed. Under a limit of 150 it is not, so both rows stay as they were.
		assertEquals("\"q1\";\"X joined\";\"100\";\"300\";\"201\";\"n1,n2\"\n", curate(rows, -1, filter, 1000));
		assertEquals("\"q1\";\"X\";\"100\";\"200\";\"0\";\"n1\"\n\"q1\";\"X\";\"150\";\"300\";\"0\";\"n2\"\n", curate(rows, -1, filter, 150));

		// concatenated terms in fixed order, with repeats (the last term on the last row) and without
		filter.concatenated = true;
		filter.repeat = true;
		filter.rename = "AB";
		filter.terms = List.of("A", "B");
		rows = new String[][] { { "A", "100", "200", "n1" }, { "B", "150", "300", "n2" } };
		// With repeat on, A followed by B matches the term order and merges to 100..300, named
		// "AB".
		assertEquals("\"q1\";\"AB\";\"100\";\"300\";\"201\";\"n1,n2\"\n", curate(rows, -1, filter, 1000));
		filter.repeat = false;
		filter.rename = "ABC";
		filter.terms = List.of("A", "B", "C");
		rows = new String[][] { { "A", "100", "200", "n1" }, { "B", "150", "300", "n2" }, { "C", "250", "400", "n3" } };
		// With repeat off, the full sequence A, B, C merges into 100..400, with length 301 and all
		// three notes.
		assertEquals("\"q1\";\"ABC\";\"100\";\"400\";\"301\";\"n1,n2,n3\"\n", curate(rows, -1, filter, 1000));
	}
}
