package com.calvetro.sequenceTrimmer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/**
 * Strand and frame rules of Postprocessing › Editing sequences, through the trimmer its dialog
 * builds.
 */
public class SequenceTrimmer2Test {

	/** Runs the trimmer on the worksheet and FASTA text (columns: name, frame, from, to, hsp/query, hsp/hit). */
	private static String trim(String worksheet, String fasta, SequenceTrimmerOperations full, SequenceTrimmerOperations partial,
			boolean keepFrame) throws Exception {
		File folder = Files.createTempDirectory("trim").toFile();
		File csv = new File(folder, "hits.csv"), fa = new File(folder, "hits.fasta");
		Files.write(csv.toPath(), worksheet.getBytes());
		Files.write(fa.toPath(), fasta.getBytes());
		SequenceTrimmer2 trimmer = new SequenceTrimmer2(fa, csv, folder, 4, 5, 30f, 85f, 0, 2, 3, 1, full, partial, false, keepFrame);
		assertTrue(trimmer.validate());
		trimmer.run(new NullProgressMonitor());
		return new String(Files.readAllBytes(new File(folder, "trimmed.fasta").toPath()));
	}

	@Test
	public void reverseFrameHitsAreTrimmedOnTheOppositeStrandAndKeepTheStoredOrientation() throws Exception {
		// r is the reverse complement of CCC ATG AAA GGG TAA CCC; the hit on it runs 12..7, frame -1.
		// The worksheet is tab separated and unquoted.
		String fasta = ">r1\nGGGTTACCCTTTCATGGG\n>r2\nGGGTTACCCTTTCATGGG\n";
		String worksheet = "Query\tQuery frame\tQuery from\tQuery to\thsp/query\thsp/hit\n"
				+ "r1\t-1\t12\t7\t90\t90\nr2\t-1\t12\t7\t10\t10\n";
		assertEquals(">r1\nCCCTTTCAT\n>r2\ngggttaCCCTTTCATggg\n",
				trim(worksheet, fasta, SequenceTrimmerOperations.TRIM_BOTH, SequenceTrimmerOperations.CORE_UPPERCASE, true));
	}

	@Test
	public void keepFrameStartsAHitWithoutStartCodonInItsReadingFrame() throws Exception {
		// No ATG and no stop upstream of the frame-2 hit 5..10; TAA follows it.
		String fasta = ">f\nGCCCAAAGGGTAAC\n";
		String worksheet = "\"Query\";\"Query frame\";\"Query from\";\"Query to\";\"hsp/query\";\"hsp/hit\"\n\"f\";\"2\";\"5\";\"10\";\"90\";\"90\"\n";
		assertEquals(">f\nCCCAAAGGG\n", trim(worksheet, fasta, SequenceTrimmerOperations.TRIM_BOTH, SequenceTrimmerOperations.NONE, true));
		assertEquals(">f\nGCCCAAAGGG\n", trim(worksheet, fasta, SequenceTrimmerOperations.TRIM_BOTH, SequenceTrimmerOperations.NONE, false));
	}
}
