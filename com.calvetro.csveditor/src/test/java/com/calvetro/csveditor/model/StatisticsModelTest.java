/*
 * Feeds one-column worksheet models to StatisticsModel's dataset builders and checks the
 * JFreeChart datasets that come back. These cover histogram bins, e-value exponent bins, ranked
 * categories with an "Others" bucket, pie datasets, and GO bar datasets for each domain. column
 * wraps each value as a one-cell row, and total sums series 0, so a value that is dropped or
 * counted twice changes it.
 */
package com.calvetro.csveditor.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.AnnotationData;
import com.calvetro.csveditor.goAnnotation.GOTerm;
import com.calvetro.csveditor.goAnnotation.GOTerm.GODomain;

/**
 * The rules beneath the Statistics plots: histogram bins, e-value logs, category ranking with its
 * "Others" bucket, and the GO domains of the worksheet's GO tokens.
 */
public class StatisticsModelTest {

	/** A worksheet model of one column. */
	static List<List<String>> column(String... values) {
		// Rows are mutable lists of one cell each, with the value in column 0.
		List<List<String>> model = new ArrayList<List<String>>();
		for (String value : values)
			model.add(new ArrayList<String>(Arrays.asList(value)));
		return model;
	}

	static int total(XYDataset dataset) {
		int total = 0;
		for (int i = 0; i < dataset.getItemCount(0); i++)
			total += (int) dataset.getYValue(0, i);
		return total;
	}

	@Test
	public void histogramScalesSmallValuesByAPowerOfTen() throws Exception {
		// 0.5 needs 1000 to reach 80: 500, 250 and 40 (whole values: StatisticsPlotsTest)
		XYDataset dataset = new StatisticsModel().generateSimpleDistributionDataset(column("0.5", "0.25", "0.04"), "Score", 0, 0,
				"Score", null);
		// Scaled by 1000, the largest value, 0.5, lands in bin 500, which gives bins 0..500, 501
		// items.
		assertEquals(501, dataset.getItemCount(0));
		assertEquals(1, dataset.getYValue(0, 500));
		assertEquals(1, dataset.getYValue(0, 250));
		assertEquals(1, dataset.getYValue(0, 40));
		// Each of the three values is counted once.
		assertEquals(3, total(dataset));
	}

	@Test
	public void eValuesFallInTheBinOfTheirNegatedExponentZeroAndTinyOnesInTheLast() throws Exception {
		// Worked example: "1e-10" goes to bin 10, and "e-50", which has no mantissa, goes to bin
		// 50. "0" and "2e-200" both go to the last bin. "0.5" goes to bin 0, and the blank cell is
		// not counted, so the total is 5.
		XYDataset dataset = new StatisticsModel().generateEValueDataset(column("1e-10", "e-50", "0", "2e-200", "0.5", " "),
				0, 0, new NullProgressMonitor());
		assertEquals(StatisticsModel.MAX_EVALUE_EXPONENT + 1, dataset.getItemCount(0));
		assertEquals(1, dataset.getYValue(0, 10));
		assertEquals(1, dataset.getYValue(0, 50));
		assertEquals(2, dataset.getYValue(0, StatisticsModel.MAX_EVALUE_EXPONENT));
		assertEquals(1, dataset.getYValue(0, 0));
		assertEquals(5, total(dataset));
	}

	@Test
	public void categoriesAreRankedAndTheRestIncludingTheSmallestGoToOthers() throws Exception {
		// The counts are A 5, B 4, C 3, D 2 and E 1, plus one empty cell.
		List<List<String>> model = column("A", "A", "A", "A", "A", "B", "B", "B", "B", "C", "C", "C", "D", "D", "E", "");
		CategoryDataset bars = new StatisticsModel().generateCategoryDataset(model, 0, 3, 0, new NullProgressMonitor());
		assertEquals(Arrays.asList("A", "B", "Others"), bars.getColumnKeys());
		// A maximum of 3 leaves two named bars plus Others. Others holds C + D + E = 3 + 2 + 1 =
		// 6, so the empty cell counts nowhere.
		assertEquals(6, bars.getValue("Sequences", "Others").intValue());

		// within the maximum every category has its slice or bar, the smallest too
		PieDataset pie = new StatisticsModel().generatePieDataset(model, 0, 10, 0, new NullProgressMonitor());
		// A maximum of 10 exceeds the five categories, so no Others slice appears.
		assertEquals(Arrays.asList("A", "B", "C", "D", "E"), pie.getKeys());
		CategoryDataset ec = new StatisticsModel().generateECBarDataset(column("EC:1.1.1.1;EC:2.7.1.1", "EC:1.1.1.1", "x"), 0,
				10, 0, new NullProgressMonitor());
		assertEquals(Arrays.asList("EC:1.1.1.1", "EC:2.7.1.1"), ec.getColumnKeys());

		// a category holding exactly the minimum share (30 of 100) keeps its bar, in every GO domain
		List<List<String>> go = new ArrayList<List<String>>();
		// Rows per term: 40, 30, 20 and 10, out of 100.
		for (int i = 0; i < 100; i++)
			go.add(Arrays.asList(i < 40 ? "[P]GO:0000001: x" : i < 70 ? "[P]GO:0000002: y" : i < 90 ? "[P]GO:0000003: z" : "[P]GO:0000004: w"));
		// Index 2 is the process domain, and labels are the accession and the name.
		CategoryDataset process = new StatisticsModel().generateGoBarDataset(go, 0, 3, 30, new NullProgressMonitor())[2];
		assertEquals(Arrays.asList("GO:0000001 x", "GO:0000002 y", "Others"), process.getColumnKeys());
		// GO:0000002 holds exactly 30 % and keeps its bar; Others holds 20 + 10 = 30.
		assertEquals(30, process.getValue("BP", "Others").intValue());
	}

	@Test
	public void piesFollowTheirBarsAndTopHitsAndGoLabelsAreExact() throws Exception {
		AnnotationData.writeGoGraph();
		StatisticsModel statistics = new StatisticsModel();
		List<List<String>> go = column("[P]GO:9990002:stats branch A", "[P]GO:9990004:stats leaf", "[P]GO:9990004:stats leaf");
		// levels are labelled as the bars label them; all levels count every term up to the maximum
		assertEquals(Arrays.asList("1", "2"), statistics.generateGODepthPieDataset(go, 0, GODomain.P, 0, 0.6, 0,
				GOTerm.MAX_DEPTH, new NullProgressMonitor()).getKeys());
		assertEquals(Set.of("stats branch A", "stats leaf"), new HashSet<Object>(statistics.generateGOTermsPieDataset(go, 0,
				GODomain.P, 0, 0.6, 0, GOTerm.MAX_DEPTH, false, new NullProgressMonitor()).getKeys()));

		// Top hits 30 % of 250 rows is 75: B's 70 go to Others
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < 250; i++)
			rows.add(Arrays.asList(i < 100 ? "A" : i < 170 ? "B" : i < 230 ? "C" : "D"));
		PieDataset top = statistics.generatePieDataset(rows, 0, 3, 30, new NullProgressMonitor());
		// Only A reaches 75, so B, C and D go to Others even though the maximum is 3.
		assertEquals(Arrays.asList("A", "Others"), top.getKeys());

		// a tagged term with or without "GO:" is one slice
		PieDataset cellular = statistics.generateGoPieDataset(column("[C]0005737: cytoplasm", "[C]GO:0005737: cytoplasm"), 0, 10, 0,
				new NullProgressMonitor())[1];
		// "0005737" without the prefix is read as GO:0005737, so both rows land on one key with
		// count 2.
		assertEquals(Arrays.asList("GO:0005737 cytoplasm"), cellular.getKeys());
		assertEquals(2, cellular.getValue("GO:0005737 cytoplasm").intValue());
	}

	@Test
	public void goTokensAreCountedInTheDomainOfTheirTagAndUntaggedOnesInNone() throws Exception {
		List<List<String>> model = column("[C]GO:0005634: nucleus;[F]GO:0003677: DNA binding",
				"[C]GO:0005634: nucleus; GO:0008150: untagged", "[P]GO:0006351: transcription", "");
		// The expected keys show the order of the array: index 0 holds the [F] term, index 1 the
		// [C] terms and index 2 the [P] term.
		CategoryDataset[] domains = new StatisticsModel().generateGoBarDataset(model, 0, 10, 0, new NullProgressMonitor());
		assertEquals(Arrays.asList("GO:0003677 DNA binding"), domains[0].getColumnKeys());
		// The untagged GO:0008150 is in no domain, and the empty row adds nothing.
		assertEquals(Arrays.asList("GO:0005634 nucleus"), domains[1].getColumnKeys());
		assertEquals(2, domains[1].getValue("CC", "GO:0005634 nucleus").intValue());
		assertEquals(Arrays.asList("GO:0006351 transcription"), domains[2].getColumnKeys());
	}
}
