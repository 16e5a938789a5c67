/*
 * Checks the GO and enzyme lookups against seeded rows. GO lookups by accession or description
 * return one answer per input, in input order, with null where nothing matches. Each answer's
 * evidence string runs parallel to its GO string. Enzyme lookup by a set of GO codes returns one
 * enzyme per matching (EC, GO) pair, and enzymes are equal when their EC codes are equal.
 */
package com.calvetro.pipelineCommander;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.AnnotationData;
import com.calvetro.pipelineCommander.GproApiRequest.Enzyme;
import com.calvetro.pipelineCommander.GproApiRequest.GoEvidence;

/**
 * The GO and enzyme answers that Add GO terms reads by position and by GO code, from the test rows
 * of the pipeline database.
 */
public class GproApiRequestTest {

	@BeforeAll
	public static void seed() throws Exception {
		// Runs once before both tests, so they share one seeded database and each reads it without
		// changing it.
		AnnotationData.signInAndSeed();
	}

	@Test
	public void goAnswersComeOnePerInputInInputOrderWithTheEvidenceAlignedToTheGoEntries() throws Exception {
		// The duplicate "Q98002" gets its own answer at both positions 0 and 3, and the unknown
		// "NONE98" leaves null at position 1 rather than being dropped.
		List<GoEvidence> answers = GproApiRequest.getGoBySwissprotAccessionInstance(Arrays.asList("Q98002", "NONE98", "ADH_T98", "Q98002"));
		assertEquals(4, answers.size());
		assertEquals("[F]GO:9800003:hexokinase activity;", answers.get(0).go);
		assertNull(answers.get(1));
		assertEquals("[F]GO:9800003:hexokinase activity;", answers.get(3).go);
		GoEvidence adh = answers.get(2);
		// "[F]GO:9800001:…;[P]GO:9800002:…;" holds two entries, so the count is 2. Evidence
		// "IDA;IEA;" gives one code per entry in the same order, and getGoCodes takes the
		// "GO:nnnnnnn" part of each entry.
		assertEquals(2, adh.getGoCount());
		assertEquals("[F]GO:9800001:alcohol dehydrogenase activity;[P]GO:9800002:ethanol oxidation;", adh.go);
		assertEquals("IDA;IEA;", adh.evidence);
		assertEquals(Arrays.asList("GO:9800001", "GO:9800002"), adh.getGoCodes());

		// A bare "hexokinase", only part of a seeded description, is expected to give null at
		// position 1.
		answers = GproApiRequest.getGoByDescriptionInstance(Arrays.asList("Hexokinase T98", "hexokinase", "Alcohol dehydrogenase T98"));
		assertEquals(Arrays.asList("ISS;", null, "IDA;IEA;"),
				Arrays.asList(answers.get(0).evidence, answers.get(1), answers.get(2).evidence));
	}

	@Test
	public void enzymesAreFiledUnderTheGoCodeAskedForAndEqualByTheirEcCode() {
		// GO:9800009 is expected to match no enzyme, so only three pairs come back.
		List<Enzyme> enzymes = GproApiRequest.getEnzymeInstanceByGo(
				new HashSet<String>(Arrays.asList("GO:9800001", "GO:9800002", "GO:9800003", "GO:9800009")));
		Set<String> pairs = new TreeSet<String>();
		// Pairs go into a TreeSet so the check does not depend on the order of the returned list.
		for (Enzyme enzyme : enzymes)
			pairs.add(enzyme.ecid + " " + enzyme.go);
		assertEquals(new TreeSet<String>(Arrays.asList("EC:9.1.1.1 GO:9800001", "EC:9.1.1.1 GO:9800002", "EC:9.2.7.1 GO:9800003")), pairs);
		assertEquals(2, new HashSet<Enzyme>(enzymes).size());
	}
}
