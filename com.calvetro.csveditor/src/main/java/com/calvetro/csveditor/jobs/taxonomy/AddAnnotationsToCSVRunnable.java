/*
 * Annotates the identifier column of each input file and writes the result as a new file.
 * searchInFile reads the file with ';' as separator and '"' as quote, and extends the header with
 * one name per requested output. For each data row it appends one value per output, computed by
 * annotate and cached per file. annotate sends GO requests for non-GI inputs to GproApiRequest;
 * every other pair runs the QUERIES entry for "input>output" once per identifier through
 * PipelineCommanderQueryUtils. The monitor is checked after each written row.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csvUtils.CsvBufferedReader;
import com.calvetro.csvUtils.CsvWriter;
import com.calvetro.pipelineCommander.GproApiRequest;
import com.calvetro.pipelineCommander.GproApiRequest.GoEvidence;
import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Converts the identifiers of one column of each input file into the chosen outputs and writes
 * "<basename>_with_annotations<ext>" into the output folder, one column added per output. Type
 * codes: GI 0, Description 1, GenBank 2, SwissProt 3, Gene name 4, GO 5, Evidence 6, Enzyme 7,
 * UniProt 8, InterPro 9. Answers come from the pipeline database of the signed-in user.
 */
public class AddAnnotationsToCSVRunnable extends AnnotatorHTTPRunnable2 {

	/**
	 * Written when the identifier is empty, when no query exists for the pair, or when nothing is
	 * found.
	 */
	private static final String NULLSTRING = "--UD--";
	/**
	 * Indexed by type code for the added header cells; a code outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] TYPE_NAMES = { "GI", "Description", "GenBank accession", "SwissProt accession", "Gene name",
			"GO", "Evidence codes", "Enzyme codes", "UniProt accession", "InterPro" };
	private static final int TYPE_GI = 0, TYPE_DESCRIPTION = 1, TYPE_GO = 5;

	/**
	 * One query per input>output pair, with one "?" for the identifier. Description to GO and
	 * SwissProt/UniProt to GO are answered by GproApiRequest.
	 */
	private static final Map<String, String> QUERIES = new HashMap<String, String>() {
		{
			// gi2uniprot stores GIs with a leading 'g': queries by GI prepend it with CONCAT, and
			// queries returning GIs strip the first character with SUBSTRING(gi, 2).
			put("0>3", "SELECT DISTINCT s.swissprot FROM gi2uniprot AS g JOIN swissprot2go AS s ON s.uniprot_accession = g.uniprot WHERE g.gi = CONCAT('g', ?)");
			put("0>8", "SELECT DISTINCT uniprot FROM gi2uniprot WHERE gi = CONCAT('g', ?)");
			put("0>4", "SELECT DISTINCT i.Symbol FROM gene2accession AS a JOIN gene_info AS i ON i.GeneID = a.GeneID "
					+ "WHERE ? IN (a.protein_gi, a.RNA_nucleotide_gi, a.genomic_nucleotide_gi)");
			// Each GO value is built as "[" + first letter of Category + "]" + GO_ID + ":" +
			// GO_term.
			put("0>5", "SELECT DISTINCT CONCAT('[', LEFT(go.Category, 1), ']', go.GO_ID, ':', go.GO_term) FROM gene2go AS go "
					+ "JOIN gene2accession AS a ON a.GeneID = go.GeneID WHERE ? IN (a.protein_gi, a.RNA_nucleotide_gi, a.genomic_nucleotide_gi)");
			put("3>0", "SELECT DISTINCT SUBSTRING(g.gi, 2) FROM swissprot2go AS s JOIN gi2uniprot AS g ON g.uniprot = s.uniprot_accession WHERE s.swissprot = ?");
			put("3>8", "SELECT DISTINCT uniprot_accession FROM swissprot2go WHERE swissprot = ?");
			put("8>0", "SELECT DISTINCT SUBSTRING(gi, 2) FROM gi2uniprot WHERE uniprot = ?");
			put("8>3", "SELECT DISTINCT swissprot FROM swissprot2go WHERE uniprot_accession = ?");
			put("8>4", "SELECT DISTINCT gene_Symbol FROM goa_uniprot WHERE UniprotKB = ?");
			put("8>9", "SELECT DISTINCT interpro FROM protein2ipr WHERE uniprot = ?");
			// SUBSTRING_INDEX(x, '.', 1) keeps the text before the first '.', so a key "ABC"
			// matches a stored "ABC.2" as well as "ABC".
			put("2>4", "SELECT DISTINCT i.Symbol FROM gene2accession AS a JOIN gene_info AS i ON i.GeneID = a.GeneID WHERE ? IN "
					+ "(a.protein_accession, a.RNA_nucleotide_accession, a.genomic_nucleotide_accession, SUBSTRING_INDEX(a.protein_accession, '.', 1), "
					+ "SUBSTRING_INDEX(a.RNA_nucleotide_accession, '.', 1), SUBSTRING_INDEX(a.genomic_nucleotide_accession, '.', 1))");
			// For GO input, annotate splits the cell with GoEvidence.getGoCodes and runs these
			// queries once per code.
			put("5>7", "SELECT DISTINCT ecid FROM ec2go WHERE go = ?");
			put("5>3", "SELECT DISTINCT swissprot FROM swissprot2go WHERE id = ?");
			put("5>8", "SELECT DISTINCT uniprot_accession FROM swissprot2go WHERE id = ?");
		}
	};

	private int column;
	private int inputType;
	private List<Integer> outputTypes;
	private File outputFolder;

	public AddAnnotationsToCSVRunnable(File[] inputFiles, File outputFolder, int column, int inputType, List<Integer> outputTypes) {
		// The superclass receives an empty map, an empty list and 0.
		super(inputFiles, outputFolder, new HashMap<String, Integer>(), new ArrayList<String>(), 0);
		this.outputFolder = outputFolder;
		this.column = column;
		this.inputType = inputType;
		this.outputTypes = outputTypes;
	}

	@Override
	protected void searchInFile(File csvFile, IProgressMonitor monitor) throws IOException, InterruptedException {
		String name = csvFile.getName();
		// Separator and quote are fixed for both reading and writing, whatever the input file
		// uses.
		CsvBufferedReader reader = new CsvBufferedReader(csvFile, ';', '"');
		CsvWriter writer = new CsvWriter(new File(outputFolder, FilenameUtils.getBasename(name) + "_with_annotations."
				+ FilenameUtils.getExtension(name)), ';', '"');
		try {
			reader.open();
			writer.open();
			List<String> row = reader.readLine();
			// The first line is taken as the header; an empty file writes no rows.
			if (row != null) {
				for (int outputType : outputTypes) {
					row.add(TYPE_NAMES[outputType]);
				}
				writer.write(row);
			}
			// Scoped to one file and keyed "outputType>identifier", e.g. "3>P12345": a repeated
			// identifier is looked up once per output in that file.
			Map<String, String> cache = new HashMap<String, String>();
			while ((row = reader.readLine()) != null) {
				// Rows too short to reach the column give an empty key, so every added cell
				// becomes "--UD--".
				String key = row.size() > column ? row.get(column).trim() : "";
				for (int outputType : outputTypes) {
					if (!cache.containsKey(outputType + ">" + key)) {
						cache.put(outputType + ">" + key, annotate(key, outputType));
					}
					row.add(cache.get(outputType + ">" + key));
				}
				writer.write(row);
				// Cancel is checked only after a row is written; the finally block still closes
				// both reader and writer.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {
			reader.close();
			writer.close();
		}
	}

	/**
	 * The values of one output for one identifier joined by ";", or "--UD--" when there are none.
	 */
	private String annotate(String key, int outputType) throws IOException {
		if (key.isEmpty()) {
			return NULLSTRING;
		}
		// Description input uses the by-description lookup; any other non-GI input, such as
		// SwissProt or UniProt, uses the by-SwissProt-accession lookup.
		if (outputType == TYPE_GO && inputType != TYPE_GI) {
			GoEvidence goEvidence = inputType == TYPE_DESCRIPTION ? GproApiRequest.getGoByDescriptionInstance(key)
					: GproApiRequest.getGoBySwissprotAccessionInstance(key);
			return goEvidence == null ? NULLSTRING : goEvidence.go;
		}
		// Null when the pair has no query; result then stays null, no value is added, and "--UD--"
		// is returned.
		String sql = QUERIES.get(inputType + ">" + outputType);
		// Keeps first-seen order and drops repeats across codes: results "a","b" then "b","c" join
		// to "a;b;c".
		Set<String> values = new LinkedHashSet<String>();
		for (String id : inputType == TYPE_GO ? GoEvidence.getGoCodes(key) : Collections.singletonList(key)) {
			List<List<String>> result = sql == null ? null
					: PipelineCommanderQueryUtils.runPipelineQuery(sql, Collections.singletonList(id));
			// Row 0 of each result is skipped; values come from column 0 of the later rows, and
			// empty values are ignored.
			for (int i = 1; result != null && i < result.size(); i++) {
				if (!StringUtils.isEmpty(result.get(i).get(0))) {
					values.add(result.get(i).get(0));
				}
			}
		}
		return values.isEmpty() ? NULLSTRING : StringUtils.join(new ArrayList<String>(values), ";");
	}
}
