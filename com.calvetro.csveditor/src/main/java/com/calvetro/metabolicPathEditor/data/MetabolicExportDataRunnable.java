/*
 * Writes a semicolon-separated, double-quoted CSV to fileName, with one row per enzyme per
 * pathway. Each row gives the pathway, its number of distinct sequences, the enzyme, its sequences
 * and the expected image path. When exportSpeciesFilter is set, a warning line comes first and an
 * extra Species column is written. run wraps any IOException in an InvocationTargetException, as
 * the IRunnableWithProgress signature requires, and progress advances one unit per pathway.
 */
package com.calvetro.metabolicPathEditor.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class MetabolicExportDataRunnable implements IRunnableWithProgress {

	/**
	 * The column order must match the order of appends in the row loop. When the filter is off,
	 * the Species header and its cell are both dropped.
	 */
	private final String[] HEADERS = new String[]{"Pathway", "Seqs in Pathway", "Enzyme", "EzymeId", "rSeqs", "Seqs", "Species", "PathwayId", "PathwayImage"};
	private final char SEPARATOR = ';';
	private final char DELIMITER = '"';
	
	private List<SequenceEnzyme> listSequenceEnzyme;
	private Collection<EnzymePathway> listMapNames;
	private File outputDir;
	private MetabolicPathUtils metabolicUtils;
	private String fileName;
	private boolean exportSpeciesFilter = false;
	
	public MetabolicExportDataRunnable(List<SequenceEnzyme> listSequenceEnzyme, Collection<EnzymePathway> listMapNames, File outputDir, String fileName, boolean exportSpeciesFilter) {
		
		this.listSequenceEnzyme = listSequenceEnzyme;
		this.listMapNames = listMapNames;
		this.outputDir = outputDir;
		this.fileName = fileName;
		this.exportSpeciesFilter = exportSpeciesFilter;
		this.metabolicUtils = new MetabolicPathUtils();
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

		try {
			createMetabolicPathwayFile(monitor);
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		}
		
	}
	
	/**
	 * This method creates the document (in CSV format) that contains the associations between enzymes and pathways
	 * @param monitor
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private void createMetabolicPathwayFile(IProgressMonitor monitor) throws InterruptedException, IOException {
		
		monitor.beginTask("Export metabolic data", listMapNames.size());
		
		// The file is written to fileName, and outputDir only supplies the image path written in
		// the last column.
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
		if(exportSpeciesFilter) {
			writer.write("## Warning code 1 : EC is associated to a sequence annotated in one species that has not been associated yet to the pathway. Please check the annotation providing this EC.");
			writer.newLine();
		}
		
		for(String header: HEADERS) {
			
			if(!exportSpeciesFilter && header.equals("Species")) {
				continue;
			}
			
			// Each header, like each cell, is followed by a separator, so every line ends with a
			// trailing ';'.
			writer.append(DELIMITER + header + DELIMITER);
			writer.append(SEPARATOR);
		}
		writer.newLine();
		
		try {
			
			for(final EnzymePathway pathway: listMapNames) {
				
				List<SequenceEnzyme> matchingEnzymes = pathway.getMatchingEnzymes();
				
				// Computed once per pathway and repeated on each of its rows: the number of
				// distinct sequence names across all of that pathway's enzymes.
				int uniqueSequenceCount = metabolicUtils.getMatchingEnzymeCount(matchingEnzymes);
				
				for(SequenceEnzyme se: matchingEnzymes) {
					
					writer.append(DELIMITER + pathway.getMapName() + DELIMITER);
					writer.append(SEPARATOR);
					writer.append(DELIMITER + String.valueOf(uniqueSequenceCount) + DELIMITER);
					writer.append(SEPARATOR);
					writer.append(DELIMITER + se.getEnzymeName() + DELIMITER);
					writer.append(SEPARATOR);
					writer.append(DELIMITER + se.getEnzyme() + DELIMITER);
					writer.append(SEPARATOR);
					
					List<String> sequenceNames = se.getListSequences();
					
					// The rSeqs cell holds this enzyme's count of sequence names. The Seqs cell
					// that follows joins the names with "; " inside one quoted value, so [s1, s2,
					// s3] becomes "s1; s2; s3".
					writer.append(DELIMITER + String.valueOf(sequenceNames.size()) + DELIMITER);
					writer.append(SEPARATOR);
					
					writer.append(DELIMITER);
					for(int i = 0; i < sequenceNames.size() - 1; i++) {
						writer.append(sequenceNames.get(i) + "; ");
					}
					writer.append(sequenceNames.get(sequenceNames.size() - 1));
					writer.append(DELIMITER);
					writer.append(SEPARATOR);
					
					if(exportSpeciesFilter) {
						writer.append(DELIMITER);
						writer.append(se.getSpeciesFilter(SEPARATOR));
						writer.append(DELIMITER);
						writer.append(SEPARATOR);
					}
					
					writer.append(DELIMITER + pathway.getMapID() + DELIMITER);
					writer.append(SEPARATOR);
					
					// The image path is built from outputDir and the map id, with no check that
					// the file is there.
					writer.append(DELIMITER + outputDir.getAbsolutePath() + File.separator + pathway.getMapID() + ".png" + DELIMITER);
					writer.append(SEPARATOR);
					
					writer.newLine();
				}
				
				monitor.worked(1);
				
				// check if the cancel button was pressed
				if(monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
			
		} finally {
			// Closing in finally releases the file on cancel or error. A cancelled export leaves
			// the rows written so far in the file.
			writer.close();
			monitor.done();
		}
	}

}
