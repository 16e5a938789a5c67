/*
 * Groups the editor's checked rows into clusters by a key column, using the range-based grouping
 * when a range above zero was set, and exports them as a clusters.csv summary, one FASTA file per
 * cluster, or both. run fills listClusters before either export, and both exports read that shared
 * list. The CSV export writes one line per cluster, with each chosen column's values joined across
 * the cluster's rows. The FASTA export parses the associated FASTA file once and sorts its records
 * by description. Then, for each clustered row, it rebuilds the name from the association columns,
 * binary-searches it and copies the sequence by offset.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.ClusterUtils;
import com.calvetro.csveditor.model.CsvEditor.CsvCluster;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;
import com.calvetro.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvExportClusterRunnable implements IRunnableWithProgress {

	private final char CLUSTER_SEPARATOR = ';';
	private int clusterKeyColumnIndex;
	private CSVEditor csvEditor;
	private List<List<String>> model;
	private List<Integer> listCheckedRowIndices;
	private List<Integer> exportColumnIndices;
	private List<String> exportColumnNames;
	private List<CsvCluster> listClusters;
	private File outputFolder;
	private boolean exportCsv = false;
	private boolean exportFasta = false;
	private String separator = ";";
	private String delimiter = "\"";
	private double range = 0.0;

	public CsvExportClusterRunnable(CSVEditor csvEditor, int clusterKeyColumnIndex, List<Integer> exportColumnIndices, List<String> exportColumnNames, List<Integer> listCheckedRowIndices, File outputFolder, boolean exportCsv, boolean exportFasta) {
		super();
		this.csvEditor = csvEditor;
		this.clusterKeyColumnIndex = clusterKeyColumnIndex;
		this.exportColumnIndices = exportColumnIndices;
		this.exportColumnNames = exportColumnNames;
		this.listCheckedRowIndices = listCheckedRowIndices;
		this.outputFolder = outputFolder;
		this.exportCsv = exportCsv;
		this.exportFasta = exportFasta;
		this.model = (List) csvEditor.getModel();
	}

	/**
	 * Takes effect only if called before run; a value of zero or below keeps the grouping by exact
	 * key.
	 */
	public void setRange(double range) {
		this.range = range;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Group clusters by cluster column
		if (range > 0) {
			this.listClusters = ClusterUtils.getClusterListWithRange(this.model, this.listCheckedRowIndices, this.clusterKeyColumnIndex, range, monitor);
		} else {
			this.listClusters = ClusterUtils.getClusterList(this.model, this.listCheckedRowIndices, this.clusterKeyColumnIndex, monitor);
		}

		// A failed or cancelled export stops the run; the error or cancellation reaches the
		// caller.
		if (this.exportCsv) {
			try {
				exportCsv(monitor);
			} catch (IOException e) {
				throw new InvocationTargetException(e);
			}
		}
		if (this.exportFasta) {
			try {
				exportFasta(monitor);
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				throw new InvocationTargetException(e);
			}
		}
	}

	public void exportCsv(IProgressMonitor monitor) throws IOException, InterruptedException {

		try {

			// Calculate step
			int divisor = 1;
			// One progress unit is reported per divisor clusters: 50 clusters give 50 units, 250
			// give 2 units at clusters 100 and 200, and 20000 give 20 units of 1000 each.
			if (listClusters.size() > 100) {
				divisor = 100;
			}
			if (listClusters.size() > 10000) {
				divisor = 1000;
			}
			monitor.beginTask("Exporting clusters to CSV", listClusters.size() / divisor);
			int counterSteps = 0;

			// mkdir creates only the last folder level, so the parent folder must already exist.
			if (!outputFolder.exists()) {
				outputFolder.mkdir();
			}
			File outputClusterFile = new File(this.outputFolder.getAbsolutePath() + File.separator + "clusters.csv");
			if (!outputClusterFile.exists()) {
				outputClusterFile.createNewFile();
			}

			// Create and open the outputfile
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputClusterFile));
			try {

				// Write header
				bw.append(this.delimiter + "Cluster ID" + this.delimiter + this.separator);
				bw.append(this.delimiter + "Item count" + this.delimiter + this.separator);

				for (String s : this.exportColumnNames) {
					bw.append(this.delimiter);
					bw.append(s);
					bw.append(this.delimiter);
					bw.append(this.separator);
				}
				bw.newLine();

				// Export data
				for (CsvCluster cluster : listClusters) {
					int[] rowIndices = cluster.getIndices();

					bw.append(this.delimiter + cluster.getName() + this.delimiter + this.separator);
					bw.append(this.delimiter + rowIndices.length + this.delimiter + this.separator);

					for (int c : exportColumnIndices) {

						// Join the non-empty values of all rows but the last, then append the last one
						bw.append(this.delimiter);
						// For example, rows holding "a", "" and "c" give a;c, while "a", "c" and
						// "" give a;c; with the trailing semicolon kept.
						for (int i = 0; i < rowIndices.length - 1; i++) {
							String t = this.model.get(rowIndices[i]).get(c);
							if (t.length() > 0) {
								bw.append(t + ";");
							}
						}
						bw.append(this.model.get(rowIndices[rowIndices.length - 1]).get(c));
						bw.append(this.delimiter);
						bw.append(this.separator);

					}
					bw.newLine();

					// Calculate step
					counterSteps++;
					if ((counterSteps % divisor) == 0) {
						monitor.worked(1);
					}
					// Check for cancelation
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
				}
			} finally {
				bw.close();
			}
		} finally {
			monitor.done();
		}
	}

	public void exportFasta(IProgressMonitor monitor) throws Exception {
		try {

			// Calculate step
			int divisor = 1;
			if (listClusters.size() > 100) {
				divisor = 100;
			}
			if (listClusters.size() > 10000) {
				divisor = 1000;
			}
			File associatedFastaFile = this.csvEditor.getAssociationFile();

			monitor.beginTask("Export clusers as FASTA", listClusters.size() / divisor);
			int counterSteps = 0;

			// Parse original FASTA
			FASTAReader fastaParser = null;
			List<FASTAFileRecord> listFastaRecords = null;
			fastaParser = new FASTAReader(associatedFastaFile);
			fastaParser.parse();
			listFastaRecords = fastaParser.getFastaRecords();
			// Sorting by description puts the records in the order that the binary search in
			// exportFastaCluster compares by; the list is sorted once and shared by every cluster.
			Collections.sort(listFastaRecords, new Comparator<FASTAFileRecord>() {

				@Override
				public int compare(FASTAFileRecord o1, FASTAFileRecord o2) {
					return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString());
				}
			});

			for (CsvCluster cluster : listClusters) {
				exportFastaCluster(cluster, associatedFastaFile, listFastaRecords);
				// Calculate step
				counterSteps++;

				if ((counterSteps % divisor) == 0) {
					monitor.worked(1);
				}
				// Check for cancelation
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			monitor.done();
		}
	}

	public void exportFastaCluster(CsvCluster cluster, File fastaFile, List<FASTAFileRecord> listRecords) throws IOException {
		// Commas and dots in the cluster name become underscores, so a cluster named 12.5,3 is
		// written to 12_5_3.fasta; an existing file of that name is truncated.
		File outputFile = new File(this.outputFolder.getAbsolutePath() + File.separator + sanitizeFileName(cluster.getName()) + ".fasta");

		BufferedWriter writerFasta = new BufferedWriter(new FileWriter(outputFile));
		RandomAccessFile raf = new RandomAccessFile(fastaFile, "r");
		int[] associationIndices = this.csvEditor.getAssociationColumnIndices();
		String associationSeparator = this.csvEditor.getAssociationSeparator();

		try {
			for (int rowIndex : cluster.getIndices()) {
				List<String> row = this.model.get(rowIndex);
				List<String> sequenceName = new ArrayList<String>();
				for (int associationIndex : associationIndices) {
					// Association indices count data columns, while each model row starts with two
					// extra cells, hence the shift of two; the values are joined with the editor's
					// association separator to rebuild the FASTA description.
					sequenceName.add(row.get(associationIndex + 2));
				}
				String fullSequenceName = StringUtils.join(sequenceName, associationSeparator);

				// Collections.binarySearch passes the list element first and the searched name
				// second, which is why only the first argument is cast to a record.
				int res = Collections.binarySearch(listRecords, fullSequenceName, new Comparator<Object>() {

					@Override
					public int compare(Object o1, Object o2) {
						return ((FASTAFileRecord) o1).getDescriptionSB().toString().compareTo(o2.toString());
					}
				});
				if (res >= 0) {
					FASTAFileRecord record = listRecords.get(res);

					// The sequence is copied as stored bytes from its recorded offset and length,
					// without reformatting, and decoded with the platform default charset.
					raf.seek(record.sequenceOffset());
					byte[] buffer = new byte[(int) record.sequenceBytes()];
					int bytesRead = raf.read(buffer);

					// A result of -1 means the offset lies at the end of the file, and then even
					// the header line is left out.
					if (bytesRead >= 0) {
						writerFasta.write(">" + record.getDescriptionSB().toString() + "\n");
						writerFasta.write(new String(buffer));
					}
				}
			}
		} finally {
			writerFasta.close();
			raf.close();
		}
	}

	private String sanitizeFileName(String clusterName) {
		clusterName = clusterName.replace(",", "_");
		clusterName = clusterName.replace(".", "_");
		return clusterName;
	}
}
