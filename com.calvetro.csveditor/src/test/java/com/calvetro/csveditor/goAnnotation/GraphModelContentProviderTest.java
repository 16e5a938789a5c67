/*
 * Builds a GO graph model from three worksheet rows, using the test GO graph that
 * AnnotationData.writeGoGraph writes. It then builds GraphModelContentProvider with different
 * depth, count and score arguments and checks which nodes and edges remain. accessions turns a
 * node list into a set of accessions, and node looks a node up by accession.
 */
package com.calvetro.csveditor.goAnnotation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.HashSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.AnnotationData;

/**
 * The GO graph's rules: sequence counts and node scores of the terms read from the pipeline
 * database, and the nodes and edges kept by the depth, count and score filters.
 */
public class GraphModelContentProviderTest {

	/**
	 * A null node becomes a null element, so it shows up in the set comparison instead of
	 * throwing.
	 */
	static Set<String> accessions(List<GOTermNode> nodes) {
		Set<String> accessions = new HashSet<String>();
		for (GOTermNode node : nodes)
			accessions.add(node == null ? null : node.getAccession());
		return accessions;
	}

	/**
	 * Linear search that returns null when no node has the accession; callers then fail on the
	 * null.
	 */
	static GOTermNode node(GraphModelContentProvider graph, String accession) {
		for (GOTermNode node : graph.getNodes())
			if (node.getAccession().equals(accession))
				return node;
		return null;
	}

	@Test
	public void nodesAreTheTermsAndAncestorsPassingTheFiltersBelowTheRootWithEdgesOnlyBetweenNodes() throws Exception {
		AnnotationData.writeGoGraph();
		GOGraphModel model = new GOGraphModel(List.of(List.of("[P]GO:9990002:stats branch A"),
				List.of("[P]GO:9990004:stats leaf;[F]GO:9990010:stats function"), List.of("[P]GO:9990004:stats leaf")), 0,
				GOTerm.GODomain.P, 0.5);
		model.buildGraphModel(new NullProgressMonitor());
		Set<GOTerm> terms = new HashSet<GOTerm>(model.getCsvTerms());
		// the leaf's two sequences count for each of its ancestors; scores add the children's, times alpha
		GraphModelContentProvider all = new GraphModelContentProvider(2, 0, 0, terms);
		assertEquals(Set.of("GO:9990002", "GO:9990003", "GO:9990004"), accessions(all.getNodes()));
		// Details give the name, the sequence count in brackets and the score; branch A counts its
		// own row plus the leaf's two rows, which makes 3.
		assertEquals("stats branch A [3] 2.0", node(all, "GO:9990002").getDetails());
		assertEquals("stats branch B [2] 1.0", node(all, "GO:9990003").getDetails());
		// GO:9990003 is in no row; it is present only as an ancestor of the leaf, so it is marked
		// virtual.
		assertTrue(node(all, "GO:9990003").isVirtual());
		assertEquals(Set.of("GO:9990002", "GO:9990003"), accessions(node(all, "GO:9990004").getConnectedTo()));
		assertEquals(Set.of(), accessions(node(all, "GO:9990002").getConnectedTo()));

		assertEquals(Set.of("GO:9990002"), accessions(new GraphModelContentProvider(1, 0, 0, terms).getNodes()));
		assertEquals(Set.of("GO:9990002"), accessions(new GraphModelContentProvider(2, 3, 0, terms).getNodes()));
		GraphModelContentProvider scored = new GraphModelContentProvider(2, 0, 2, terms);
		assertEquals(Set.of("GO:9990002", "GO:9990004"), accessions(scored.getNodes()));
		// When the score filter drops GO:9990003, its edge goes too, and the leaf keeps only its
		// edge to the branch.
		assertEquals(Set.of("GO:9990002"), accessions(node(scored, "GO:9990004").getConnectedTo()));
	}
}
