/*
 * Splits the filtered rows into clusters by the category column and writes one semicolon-separated
 * CSV per cluster into the output folder. When an associated FASTA file is given, it also writes
 * one FASTA file per cluster, holding the sequences whose names match the rows. run builds the
 * cluster list, grouping by range when setRange set a positive range before run, then hands the
 * list to one of the two export loops. The loops record each cluster name as exported or failed in
 * two lists, which exportLogFile reads afterwards to write log.txt.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.model.CsvEditor.ClusterUtils;
import com.calvetro.csveditor.model.CsvEditor.CsvCluster;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;
import com.calvetro.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This runnable export clusters to CSV files and FASTA files (if a associated FASTA file is defined)
 *
 */
public class CsvExportCategoriesRunnable implements IRunnableWithProgress {

	private final String TITLE = "Export categories & clusters";

	private int categoryColumnIndex;
	private List<List<String>> model;
	private List<Integer> rowIndices; // filtered row indices
	private List<String> columnNames;
	private List<Integer> columnIndices;
	private File outputFolder;

	/**
	 * Null selects the CSV-only export in run; the shorter constructor passes null for all three
	 * association fields.
	 */
	private File associationFastaFile;
	/**
	 * Column positions used to build a sequence name; each is shifted by two when read from a row.
	 */
	private int[] associationIndices;
	private String associationSeparator;

	private String separator;
	private String delimiter;

	/**
	 * Filled by the export loops and read by exportLogFile; they are never cleared, so running the
	 * same instance twice adds to them.
	 */
	private List<String> listFilesSuccess = new ArrayList<String>();
	private List<String> listFilesFail = new ArrayList<String>();

	/**
	 * Zero or negative keeps plain category grouping; set it through setRange before run.
	 */
	private double range = 0;
	private List<CsvCluster> listClusters;

	public CsvExportCategoriesRunnable(List<List<String>> model, List<Integer> indices, int categoryIndex,
			List<String> columnNames, List<Integer> columnIndices, File outputFolder, File associatedFastaFile,
			int[] associationIndices, String associationSeparator) {

		this.separator = ";";
		this.delimiter = "\"";

		this.model = model;
		this.rowIndices = indices;
		this.categoryColumnIndex = categoryIndex;
		this.columnNames = columnNames;
		this.columnIndices = columnIndices;
		this.outputFolder = outputFolder;

		this.associationFastaFile = associatedFastaFile;
		this.associationIndices = associationIndices;
		this.associationSeparator = associationSeparator;
	}

	public CsvExportCategoriesRunnable(List<List<String>> model, List<Integer> indices, int categoryIndex,
			List<String> columnNames, List<Integer> columnIndices, File outputFolder) {

		this(model, indices, categoryIndex, columnNames, columnIndices, outputFolder, null, null, null);
	}

	public void setRange(double range) {
		this.range = range;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		if (range > 0) {
			listClusters = ClusterUtils.getClusterListWithRange(model, rowIndices, categoryColumnIndex, range,
					monitor);
		} else {
			listClusters = ClusterUtils.getClusterList(model, rowIndices, categoryColumnIndex, monitor);
		}

		// with or without fasta association
		if (associationFastaFile != null) {
			try {
				this.exportWithFasta(monitor);
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				throw new InvocationTargetException(e);
			}
		} else {
			try {
				this.exportWithoutFasta(monitor);
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				throw new InvocationTargetException(e);
			}
		}

		// Only reached when the export finishes, so a cancelled or failed run writes no log.txt.
		this.exportLogFile();
	}

	/**
	 * Export clusters to CSV & FASTA formats
	 *
	 * @param monitor
	 * @return
	 * @throws InterruptedException
	 * @throws InvalidSequenceCharacterException
	 * @throws SequenceTooLongException
	 * @throws FastaReaderNotParsedException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public int exportWithFasta(IProgressMonitor monitor) throws InterruptedException,
			InvalidSequenceCharacterException, SequenceTooLongException,
			FastaReaderNotParsedException, FileNotFoundException,
			IOException {

		try {
			// Progress is reported in coarser units for many clusters: 250 clusters give a divisor
			// of 100, a task total of 2 and one worked(1) every 100th cluster; 50 clusters give
			// one unit per cluster; 20000 give 20 units of 1000.
			int divisor = 1;
			if (listClusters.size() > 100) {
				divisor = 100;
			}
			if (listClusters.size() > 10000) {
				divisor = 1000;
			}

			monitor.beginTask(TITLE, listClusters.size() / divisor);

			int counterFiles = 0;
			int counterSteps = 0;

			FASTAReader fastaParser = null;
			List<FASTAFileRecord> listRecords = null;

			fastaParser = new FASTAReader(associationFastaFile);
			fastaParser.parse();
			listRecords = fastaParser.getFastaRecords();
			// sort by description so records can be binary searched
			Collections.sort(listRecords, new Comparator<FASTAFileRecord>() {
				// This ordering must match the comparator of the binary search in
				// exportFastaCluster, both plain String comparison of the description, or matches
				// are missed.
				public int compare(FASTAFileRecord o1, FASTAFileRecord o2) {
					return o1.getDescriptionSB().toString().compareTo(o2.getDescriptionSB().toString());
				}
			});

			String header = buildHeader();

			for (CsvCluster cluster : listClusters) {

				// A failed CSV file is recorded and skipped, and the loop goes on with the next
				// cluster.
				try {
					this.exportCsvCluster(cluster, header);
					listFilesSuccess.add(cluster.getName());
				} catch (IOException e) {
					listFilesFail.add(cluster.getName());
					e.printStackTrace();
				}

				// export FASTA (if a associated file is defined)
				this.exportFastaCluster(cluster, associationFastaFile, listRecords);

				counterSteps++;

				if (counterSteps % divisor == 0) {
					monitor.worked(1);
				}
				// Cancellation is checked once per cluster, after its files are written.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
			return counterFiles;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Return header name with selected column names concatenated
	 *
	 * @return
	 */
	public String buildHeader() {
		List<String> listHeader = new ArrayList<String>();
		for (String cn : this.columnNames) {
			listHeader.add(cn);
		}
		// Quoted and joined with ";" the same way as the data rows, using only the selected column
		// names.
		return StringUtils.join(listHeader, this.separator, delimiter, true);
	}

	/**
	 * Export CSV cluster
	 *
	 * @param cluster
	 * @param header
	 * @throws IOException
	 */
	public void exportCsvCluster(CsvCluster cluster, String header) throws IOException {
		// export CSV
		File fileToOpen = new File(
				this.outputFolder.getAbsolutePath() + File.separator + sanitizeFileName(cluster.getName()) + ".csv");
		// FileWriter replaces any existing file with the same sanitized cluster name.
		BufferedWriter writerWorksheet = new BufferedWriter(new FileWriter(fileToOpen));
		try {
			writerWorksheet.append(header + "\n");

			for (int i : cluster.getIndices()) {
				// category first
				List<String> row = this.model.get(i);
				List<String> listOutput = new ArrayList<String>();

				// Each output row starts with the category cell, followed by the cells at
				// columnIndices in their given order.
				listOutput.add(row.get(this.categoryColumnIndex));

				// selected columns
				for (int c : this.columnIndices) {
					listOutput.add(row.get(c));
				}

				writerWorksheet.append(StringUtils.join(listOutput, this.separator, delimiter, true));
				writerWorksheet.append("\n");
			}

		} finally {
			writerWorksheet.close();
		}
	}

	/**
	 * Export FASTA cluster
	 *
	 * @param cluster
	 * @param fastaFile
	 * @param listRecords
	 * @throws IOException
	 */
	public void exportFastaCluster(CsvCluster cluster, File fastaFile, List<FASTAFileRecord> listRecords)
			throws IOException {
		// FASTA
		File outputFile = new File(
				this.outputFolder.getAbsolutePath() + File.separator + sanitizeFileName(cluster.getName()) + ".fasta");

		// The FASTA output file is created even when no row of the cluster finds a sequence,
		// leaving it empty.
		BufferedWriter writerFasta = new BufferedWriter(new FileWriter(outputFile));
		RandomAccessFile raf = new RandomAccessFile(fastaFile, "r");
		try {

			for (int i : cluster.getIndices()) {

				List<String> row = this.model.get(i);

				List<String> sequenceName = new ArrayList<String>();
				for (int ai : this.associationIndices) {
					// Example: association indices {0, 1} read row cells 2 and 3, which are joined
					// with associationSeparator into the description to look up.
					sequenceName.add(row.get(ai + 2));
				}

				// join association values to get sequence name
				String fullSequenceName = StringUtils.join(sequenceName, this.associationSeparator);

				// binarySearch relies on listRecords being sorted by description; a negative
				// result means no record has exactly this description, and the row is skipped.
				int res = Collections.binarySearch(listRecords, fullSequenceName, new Comparator<Object>() {
					public int compare(Object o1, Object o2) {
						return ((FASTAFileRecord) o1).getDescriptionSB().toString().compareTo(o2.toString());
					}
				});

				if (res >= 0) {
					FASTAFileRecord record = listRecords.get(res);
					// write sequence
					raf.seek(record.sequenceOffset());
					byte[] buffer = new byte[(int) record.sequenceBytes()];

					int bytesRead = raf.read(buffer);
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

	/**
	 * Exports clusters to CSV without processing a FASTA file
	 *
	 * @param monitor
	 * @return
	 * @throws InterruptedException
	 */
	public int exportWithoutFasta(IProgressMonitor monitor) throws InterruptedException {
		try {

			int divisor = 1;
			if (listClusters.size() > 100) {
				divisor = 100;
			}
			if (listClusters.size() > 10000) {
				divisor = 1000;
			}

			monitor.beginTask(TITLE, listClusters.size() / divisor);

			int counterFiles = 0;
			int counterSteps = 0;

			String header = buildHeader();

			for (CsvCluster cluster : listClusters) {

				try {
					this.exportCsvCluster(cluster, header);
					listFilesSuccess.add(cluster.getName());
				} catch (IOException e) {
					listFilesFail.add(cluster.getName());
					e.printStackTrace();
				}

				counterSteps++;

				if (counterSteps % divisor == 0) {
					monitor.worked(1);
				}
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
			return counterFiles;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Commas and dots become underscores, e.g. "1.5,2" gives "1_5_2".
	 */
	private String sanitizeFileName(String clusterName) {
		clusterName = clusterName.replace(",", "_");
		clusterName = clusterName.replace(".", "_");
		return clusterName;
	}

	private void exportLogFile() {
		try {
			BufferedWriter writerLog = new BufferedWriter(new FileWriter(new File(outputFolder, "log.txt")));
			try {
				// DecimalFormat groups thousands, e.g. 1234 is written as 1,234 with the default
				// locale's grouping symbol.
				writerLog.append("Files exported: " + new DecimalFormat("###,###").format(listFilesSuccess.size()));
				writerLog.newLine();
				writerLog.append("Files failed: " + new DecimalFormat("###,###").format(listFilesFail.size()));
				writerLog.newLine();
				writerLog.newLine();
				// Failed cluster names are listed, one tab-indented per line, only when at least
				// one export failed.
				if (listFilesFail.size() > 0) {
					writerLog.append("List of failed keys:");
					writerLog.newLine();
					for (String ff : listFilesFail) {
						writerLog.append("\t" + ff);
						writerLog.newLine();
					}
				}
			} finally {
				writerLog.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
