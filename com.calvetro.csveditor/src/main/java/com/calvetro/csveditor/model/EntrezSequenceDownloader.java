package com.calvetro.csveditor.model;

import com.calvetro.csveditor.editors.CSVEditor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Downloads nucleotide sequences from NCBI's E-utilities (efetch, at GenbankDownloader.EUTILS_URL)
 * by the GI or accession of worksheet rows, whole or as a region, one file per row.
 */
public class EntrezSequenceDownloader {

	/**
	 * Downloads the whole sequence of the id in keyColumn of each given row.
	 */
	public void download(CSVEditor csvEditor, List<Integer> rowIndices, int keyColumn, String outputFolder,
			String rettype, IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		download(csvEditor, keyColumn, -1, -1, -1, 0, rowIndices, outputFolder, rettype, monitor);
	}

	/**
	 * Downloads for each given row the id in keyColumn: with startColumn -1 the whole sequence,
	 * otherwise the region between the start and end columns widened by padding on both sides,
	 * from the minus strand when the strand column holds a negative frame. Each answer is written
	 * to outputFolder as "id.rettype", or "id_from-to.rettype" for a region. Rows without an id
	 * are skipped.
	 */
	public void download(CSVEditor csvEditor, int keyColumn, int strandColumn, int startColumn, int endColumn,
			int padding, List<Integer> rowIndices, String outputFolder, String rettype, IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		List<List<String>> model = (List<List<String>>) csvEditor.getModel();
		monitor.beginTask("Downloading sequences", rowIndices.size());
		try {
			for (int rowIndex : rowIndices) {
				List<String> row = model.get(rowIndex);
				String id = row.get(keyColumn).trim();
				if (!id.isEmpty()) {
					String query = "?db=nuccore&id=" + URLEncoder.encode(id, "UTF-8") + "&rettype=" + rettype
							+ "&retmode=text";
					String name = id;
					if (startColumn != -1) {
						int start = Integer.parseInt(row.get(startColumn).trim());
						int end = Integer.parseInt(row.get(endColumn).trim());
						int from = Math.max(1, Math.min(start, end) - padding);
						int to = Math.max(start, end) + padding;
						boolean minus = strandColumn != -1 && row.get(strandColumn).trim().startsWith("-");
						query += "&seq_start=" + from + "&seq_stop=" + to + "&strand=" + (minus ? 2 : 1);
						name += "_" + from + "-" + to;
					}
					try (InputStream in = new URL(GenbankDownloader.EUTILS_URL + query).openStream()) {
						Files.copy(in, new File(outputFolder, name + "." + rettype).toPath(),
								StandardCopyOption.REPLACE_EXISTING);
					}
				}
				monitor.worked(1);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} catch (IOException | NumberFormatException e) {
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
	}
}
