/*
 * Runs as a progress operation that looks up each species by name in the organism table and, when
 * Species.resolveTaxon accepts the taxon id and organism code, loads that code's enzyme-to-map
 * rows into the species. The enzyme list is used only in the progress text. Cancellation is
 * checked after each species.
 */
package com.calvetro.metabolicPathEditor.data;

import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Resolves each species name to its NCBI taxon and KEGG organism code (kegg_organism table) and
 * gives each resolved species the pathway maps of that organism per enzyme code
 * (kegg_ec2pathway table), through the pipeline database of the signed-in user.
 */
public class QuerySpeciesHTTPRunnable implements IRunnableWithProgress {

	private final String QUERY_ORGANISM = "SELECT ncbi_taxa_id, org FROM kegg_organism WHERE name = ?";
	private final String QUERY_EC_PATHWAYS = "SELECT ec, pathway FROM kegg_ec2pathway WHERE org = ?";

	private List<SequenceEnzyme> listSequenceEnzyme;
	private Collection<Species> speciesList;

	public QuerySpeciesHTTPRunnable(List<SequenceEnzyme> listSequenceEnzymes, Collection<Species> speciesList) {
		this.listSequenceEnzyme = listSequenceEnzymes;
		this.speciesList = speciesList;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			// One unit of work per species.
			monitor.beginTask("Query species", speciesList.size());
			monitor.subTask("Fetching KEGG organisms for " + listSequenceEnzyme.size() + " enzyme codes");
			for (Species species : speciesList) {
				List<List<String>> organism = PipelineCommanderQueryUtils.runPipelineQuery(QUERY_ORGANISM,
						Collections.singletonList(species.getSpeciesName()));
				// Data rows start at index 1, so size() > 1 means at least one match; only the
				// first match is used, with ncbi_taxa_id then org.
				if (organism != null && organism.size() > 1
						&& species.resolveTaxon(organism.get(1).get(0), organism.get(1).get(1))) {
					List<List<String>> pathways = PipelineCommanderQueryUtils.runPipelineQuery(QUERY_EC_PATHWAYS,
							Collections.singletonList(species.getKeggCode()));
					// A null result or one with no data rows adds no maps.
					for (int i = 1; pathways != null && i < pathways.size(); i++) {
						species.addEC2Map(pathways.get(i).get(0), pathways.get(i).get(1));
					}
				}
				monitor.worked(1);
				// Checked after a species is finished, so every species before the cancel keeps
				// its maps; the finally block still calls done.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {
			monitor.done();
		}
	}
}
