/*
 * Checks the rules beneath the metabolic pathways on their own. ExtractEcListRunnable reads EC
 * codes from an open worksheet. MetabolicPathUtils weighs enzymes by their evidence codes and
 * sorts them. QuerySpeciesHTTPRunnable resolves species, and applyFilterPathways then narrows an
 * enzyme's pathways by species. seed signs in and seeds data once before the class runs, and close
 * shuts the open editors afterwards.
 */
package com.calvetro.metabolicPathEditor.data;

import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.AnnotationData;
import com.calvetro.csveditor.editors.CSVEditor;

/**
 * The rules the metabolic pathways rest on: which enzyme codes are read, how evidence weighs the
 * enzymes, and how a species narrows an enzyme's pathways.
 */
public class MetabolicRulesTest {

	@BeforeAll
	public static void seed() throws Exception {
		AnnotationData.signInAndSeed();
	}

	@AfterAll
	public static void close() throws Exception {
		closeEditors();
	}

	@Test
	public void onlyWholeEcCodesOfTwoToFourNumbersAreReadAndEachKeepsItsSequences() throws Exception {
		// s2 holds a four-number code, a three-number code after a space, a dashed code and a
		// lowercase code; s1 holds a five-number code and repeats EC:1.2.3.4.
		CSVEditor editor = open(write(Files.createTempDirectory("ec").toFile(), "ec.csv", "\"Sequence\";\"Enzyme codes\"\n"
				+ "\"s2\";\"EC:1.2.3.4; EC:1.2.3;EC:1.2.-.-;ec:5.5.5.5\"\n\"s1\";\"EC:6.6.6.6.6;EC:1.2.3.4\"\n"));
		ExtractEcListRunnable extract = new ExtractEcListRunnable(editor, 2, 3, -1, -1);
		extract.run(new NullProgressMonitor());
		List<String> found = new ArrayList<String>();
		for (SequenceEnzyme enzyme : extract.getListEC())
			found.add(enzyme.getEnzyme() + " " + enzyme.getSequences());
		assertEquals(Arrays.asList("EC:1.2.3 s2", "EC:1.2.3.4 s1, s2"), found);
	}

	@Test
	public void evidenceWeightsAddUpAsFractionsAndOrderTheEnzymes() {
		SequenceEnzyme electronic = new SequenceEnzyme("EC:1.1.1.1", "s1");
		electronic.setEvidenceCodes("IEA");
		SequenceEnzyme similarity = new SequenceEnzyme("EC:1.1.1.2", "s1");
		similarity.setEvidenceCodes("ISS");
		SequenceEnzyme twoSequences = new SequenceEnzyme("EC:1.1.1.3", "s1");
		twoSequences.addSequenceToList("s2");
		twoSequences.setEvidenceCodes("IEA;TAS");
		// without evidence codes an enzyme weighs its sequence count
		SequenceEnzyme none = new SequenceEnzyme("EC:1.1.1.4", "s1");
		List<SequenceEnzyme> enzymes = new ArrayList<SequenceEnzyme>(Arrays.asList(electronic, similarity, twoSequences, none));
		new MetabolicPathUtils().assignWeightsAndSort(enzymes);
		// The list is sorted by total weight, highest first: 3.2, then 1.0, then ISS, then 0.7.
		assertEquals(Arrays.asList(twoSequences, none, similarity, electronic), enzymes);
		// One IEA sequence weighs 0.7.
		assertEquals(0.7, electronic.getTotalWeight(), 1e-6);
		assertEquals(3.2, twoSequences.getTotalWeight(), 1e-6);
		// With no evidence codes, the weight is the sequence count: 1.
		assertEquals(1.0, none.getTotalWeight(), 1e-6);
	}

	@Test
	public void aResolvedSpeciesKeepsOnlyItsOwnPathwaysOfTheEnzyme() throws Exception {
		SequenceEnzyme enzyme = new SequenceEnzyme("EC:9.2.7.1", "s1");
		enzyme.addPathway("map98010", "Test glycolysis");
		enzyme.addPathway("map98020", "Test other pathway");
		enzyme.addPathway("map01100", "Metabolic pathways");
		Species species = new Species("Testus annotatus");
		Species unknown = new Species("Nobody knownus");
		enzyme.addSpecies(species);
		enzyme.addSpecies(unknown);
		// Resolves each species through the query; "Nobody knownus" stays unresolved.
		new QuerySpeciesHTTPRunnable(Arrays.asList(enzyme), Arrays.asList(species, unknown)).run(new NullProgressMonitor());
		assertTrue(species.isResolved());
		assertEquals(Arrays.asList("98765", "tsa"), Arrays.asList(species.getTaxonId(), species.getKeggCode()));
		assertFalse(unknown.isResolved());
		// a resolved species without a mapping of the enzyme (iterated first) is named with a warning
		Species maize = new Species("Zea mays");
		// resolveTaxon marks maize as resolved without any query.
		maize.resolveTaxon("4577", "zma");
		enzyme.addSpecies(maize);
		enzyme.applyFilterPathways();
		// Only map98010 is left after filtering; map98020 and map01100 are dropped.
		assertEquals(1, enzyme.getPathwaysCount());
		assertEquals("map98010", enzyme.getPathway(0).getMapID());
		// Maize maps nothing of the enzyme, so it appears with a warning prefix. It is separated
		// by "|" from the species that matched, and the unresolved species is not listed.
		assertEquals("Warning Code 1(Zea mays)|Testus annotatus", enzyme.getSpeciesFilter());
	}
}
