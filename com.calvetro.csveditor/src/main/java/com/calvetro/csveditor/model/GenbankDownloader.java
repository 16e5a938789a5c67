package com.calvetro.csveditor.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Downloads one record per row through NCBI's E-utilities (efetch) into a folder, as
 * "<id>.gb" (rettype "gb") or "<id>.fasta" (rettype "fasta").
 */
public class GenbankDownloader {

	public static final String EUTILS_URL = System.getProperty("calvetro.ncbi.url", "https://eutils.ncbi.nlm.nih.gov") + "/entrez/eutils/efetch.fcgi"; //$NON-NLS-1$

	/**
	 * Fetches the id in column columnIndex of each given row from database ("nuccore" or
	 * "protein"). Returns the ids that NCBI did not answer with a record.
	 */
	public String[] download(List<List<String>> model, int columnIndex, List<Integer> rowIndices, String outputFolder,
			String rettype, String database, IProgressMonitor monitor) throws Exception {
		List<String> notFound = new ArrayList<String>();
		new File(outputFolder).mkdirs();
		monitor.beginTask("Download " + database + " records", rowIndices.size());
		for (int row : rowIndices) {
			String id = model.get(row).get(columnIndex).trim();
			monitor.subTask(id);
			if (!id.isEmpty()) {
				HttpURLConnection connection = (HttpURLConnection) new URL(EUTILS_URL + "?db=" + database + "&id="
						+ URLEncoder.encode(id, "UTF-8") + "&rettype=" + rettype + "&retmode=text").openConnection();
				byte[] record = new byte[0];
				try (InputStream in = connection.getInputStream()) {
					record = in.readAllBytes();
				} catch (IOException e) {
					// a bad request or not found status: the id is unknown to NCBI
					int status = connection.getResponseCode();
					if (status != HttpURLConnection.HTTP_BAD_REQUEST && status != HttpURLConnection.HTTP_NOT_FOUND) {
						throw e;
					}
				}
				if (new String(record, StandardCharsets.UTF_8).trim().isEmpty()) {
					notFound.add(id);
				} else {
					Files.write(new File(outputFolder, id + "." + rettype).toPath(), record);
				}
			}
			monitor.worked(1);
			if (monitor.isCanceled()) {
				break;
			}
		}
		monitor.done();
		return notFound.toArray(new String[notFound.size()]);
	}
}
