package com.calvetro.csveditor.jobs.csvEditor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/**
 * Identity threshold and overlap rules of Postprocessing › Merging sequences by common subject,
 * through the runnable its dialog starts.
 */
public class CsvMergeSequencesRunnableTest {

	private static final String HEADER = "\"Sequence\";\"Subject\";\"Query from\";\"Query to\";\"Hit from\";\"Hit to\";\"Query len\";\"Hit len\";\"Query frame\"\n";

	/** Merges and returns the merged FASTA; the rows are name, query from, query to, hit from, hit to and optionally subject (X). */
	private static String merge(String fasta, String[][] rows, float identity, boolean nonOverlapping) throws Exception {
		File folder = Files.createTempDirectory("merge").toFile();
		StringBuilder csv = new StringBuilder(HEADER);
		for (String[] r : rows)
			csv.append("\"" + r[0] + "\";\"" + (r.length > 5 ? r[5] : "X") + "\";\"" + r[1] + "\";\"" + r[2] + "\";\"" + r[3] + "\";\"" + r[4] + "\";\"10\";\"50\";\"+1\"\n");
		File fa = new File(folder, "in.fa"), table = new File(folder, "in.csv");
		Files.write(fa.toPath(), fasta.getBytes());
		Files.write(table.toPath(), csv.toString().getBytes());
		new CsvMergeSequencesRunnable(fa, table, folder, 0, 1, 2, 3, 4, 5, 6, 7, 8, identity, nonOverlapping, 0).run(new NullProgressMonitor());
		String merged = new String(Files.readAllBytes(new File(folder, "in_merged.fa").toPath()));
		// One worksheet row per written sequence.
		String written = new String(Files.readAllBytes(new File(folder, "in_merged.csv").toPath()));
		assertEquals(merged.split(">").length, written.split("\n").length, written);
		return merged;
	}

	@Test
	public void overlapsMergeOnlyWhenTheirIdentityReachesTheThreshold() throws Exception {
		// a's 10 bases after its hit against b's 10 before its hit: one mismatch, 90 % identity.
		String fasta = ">a\nAAAAAAAAAAAACCCCCCCCCC\n>b\nCCCCCCCCCAGGGGGGGG\n";
		String[][] rows = { { "a", "1", "12", "1", "4" }, { "b", "11", "18", "3", "8" } };
		assertEquals(">a_b\nAAAAAAAAAAAACCCCCCCCCNGGGGGGGG\n", merge(fasta, rows, 90f, false));
		assertEquals(">a\nAAAAAAAAAAAACCCCCCCCCC\n>b\nCCCCCCCCCAGGGGGGGG\n", merge(fasta, rows, 95f, false));
		// a row whose sequence is not in the FASTA file is left out, and the others are still merged
		assertEquals(">a_b\nAAAAAAAAAAAACCCCCCCCCNGGGGGGGG\n", merge(fasta, new String[][] { rows[0], rows[1], { "z", "1", "4", "9", "12" } }, 90f, false));
		// a third query overlapping from its first base is joined at the run's end, not at b's end inside the run
		assertEquals(">a_b_c\nAAAAAAAAAAAACCCCCCCCCNGGGGGGGGTTTT\n", merge(fasta + ">c\nTTTT\n", new String[][] { rows[0], rows[1], { "c", "1", "4", "9", "12" } }, 90f, false));
		// query coordinates are 1-based: D's unaligned tail is E's unaligned head, base for base
		fasta = ">seqD\nGGATCCTTAGCAGTCACGTTAAGCT\n>seqE\nACGTTAAGCTCGATGCATCCATGAA\n";
		rows = new String[][] { { "seqD", "1", "15", "1", "15" }, { "seqE", "11", "25", "26", "40" } };
		assertEquals(">seqD_seqE\nGGATCCTTAGCAGTCACGTTAAGCTCGATGCATCCATGAA\n", merge(fasta, rows, 90f, false));
		// queries aligned end to end leave empty overhangs, which match: that pair merges, and so does the other subject's pair
		String merged = merge(fasta + ">seqA\nACGTACGTAC\n>seqB\nTTGGCCAATT\n", new String[][] { { "seqA", "1", "10", "1", "10", "W" },
				{ "seqB", "1", "10", "6", "15", "W" }, rows[0], rows[1] }, 90f, false);
		assertTrue(merged.contains(">seqA_seqB\nACGTACGTACTTGGCCAATT\n"), merged);
		assertTrue(merged.contains(">seqD_seqE\nGGATCCTTAGCAGTCACGTTAAGCTCGATGCATCCATGAA\n"), merged);
	}

	@Test
	public void sequencesApartAreJoinedWithNsOnlyWhenAskedAndWrittenOnceOtherwise() throws Exception {
		String fasta = ">a\nAAAA\n>b\nCCCC\n>c\nGG\nGG\n";
		// query gaps of 2 between a and b and of 1 between b and c
		String[][] rows = { { "a", "1", "3", "1", "2" }, { "b", "5", "8", "3", "4" }, { "c", "9", "10", "5", "6" } };
		assertEquals(">a\nAAAA\n>b\nCCCC\n>c\nGGGG\n", merge(fasta, rows, 100f, false));
		assertEquals(">a_b_c\nAAAANNCCCCNGGGG\n", merge(fasta, rows, 100f, true));
	}
}
