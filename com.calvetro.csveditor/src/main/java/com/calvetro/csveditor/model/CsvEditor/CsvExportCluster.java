package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;
import com.calvetro.javabiotoolkit.exceptions.SequenceTooLongException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handle export of data into an extra CSV or directly the sequences of clusters from
 * a FASTA file.
 *
 */
public class CsvExportCluster {

	/**
	 * Number of columns in the CSV which are left free for indices or regroup
	 */
	private final int COLUMN_PADDING = 2;
	
	/**
	 * Character used to separate the cluster name and IDs
	 */
	private final char CLUSTER_SEPARATOR = ';';
	
	/**
	 * Construct the list of regroup clusters based on their identifiers
	 * @param model One model of the CSV worksheet
	 * @param columnCategoryIndex Index of the column which contains cluster IDs
	 * @return List of regroup structure containing their IDs and indices
	 */
	public List<CsvCluster> getClusterList(List<List<String>> model, int columnCategoryIndex) {
		// Kept sorted by name, ignoring case, so the binary search below can find a cluster. Names
		// that differ only in case fall into one cluster, which keeps the name of the first row
		// seen.
		List<CsvCluster> listClusters = new ArrayList<CsvCluster>();
		
		int rowCount = model.size();
		
		for (int i = 0; i < rowCount; i++) {
			// Model columns are shifted by COLUMN_PADDING, so category index 3 reads model column
			// 5.
			String groupName = model.get(i).get(columnCategoryIndex+COLUMN_PADDING);
			
			// Collections.binarySearch calls compare(listElement, key), so o1 is always a
			// CsvCluster and o2 the searched name.
			int res = Collections.binarySearch(listClusters, groupName, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return ((CsvCluster)o1).getName().compareToIgnoreCase(o2.toString());
				}
			});
			
			if (res < 0) {
				// A miss returns -(insertionPoint)-1, so res = -3 inserts at position 2 and the
				// list stays sorted.
				listClusters.add(-(res+1), new CsvCluster(groupName, i));
			} else {
				CsvCluster cluster = listClusters.get(res);
				cluster.addIndice(i);
			}
		}
		
		return listClusters;
	}
	
	/**
	 * Export the export model into a CSV cluster style
	 * @param listClusters List of cluster containing the cluster identifier and
	 * everything belonging to it
	 * @param columnCategoryIndex Index of the column which contains the identifier
	 * @param columnsExportIndices Columns to export
	 * @param columnNames Columns names to separate values
	 * @param outputFile File used to store CSV data
	 */
	public void exportCsv(List<List<String>> model, List<CsvCluster> listClusters, 
			int columnCategoryIndex, int[] columnsExportIndices,
			String[] columnNames, String outputFile) {
		// Writes one line per cluster: its name, then for each exported column one quoted field
		// holding the values of all the cluster's rows joined by ';'. For example, rows 4 and 7
		// with values a and b give "a;b";. That inner ';' is also the field separator, so readers
		// must honour the quotes. I/O errors are only printed, never rethrown.
		BufferedWriter bw = null;
		final char fieldSeparator = ';';
		final char fieldDelimiter = '"';
		// For each group, add a new line
		
		try {
			// outputFile is used as a directory. mkdir creates only its last level, and
			// clusters.csv inside it is overwritten on every export.
			File outputClusterDirectory = new File(outputFile);
			// Make the output file required
			if (!outputClusterDirectory.exists())
				outputClusterDirectory.mkdir();
			
			File outputClusterFile = new File(outputFile+File.separator+"clusters.csv");
			if (!outputClusterFile.exists())
				outputClusterFile.createNewFile();
			
			bw = new BufferedWriter(new FileWriter(outputClusterFile));
			
			// Write headers
			for (String columnName : columnNames) {
				// Every header and every field ends with a separator, the last one on the line
				// included.
				bw.append(fieldDelimiter);
				bw.append(columnName);
				bw.append(fieldDelimiter);
				bw.append(fieldSeparator);
			}
			
			bw.newLine();
			
			// Now, for each line, add the wished columns
			for (CsvCluster cluster : listClusters) {
				bw.append(fieldDelimiter + cluster.getName() + fieldDelimiter + fieldSeparator);
				int[] rowIndices = cluster.getIndices();
				
				// Columns to export
				for (int columnIndex: columnsExportIndices) {
					// For each row of the cluster, export the wished columns
					bw.append(fieldDelimiter);
					// All values but the last get a trailing ';' and the last is written apart,
					// which needs each cluster to hold at least one row index.
					for (int i = 0; i < rowIndices.length-1; i++) {
						bw.append(model.get(rowIndices[i]).get(columnIndex+COLUMN_PADDING)+fieldSeparator);
					}
					// Add the last one
					bw.append(model.get(rowIndices[rowIndices.length-1]).get(columnIndex+COLUMN_PADDING));
					bw.append(fieldDelimiter);
					bw.append(fieldSeparator);
				}
				
				// New line for another group
				bw.newLine();
			}
			
			
			// Closing again in the finally block does no harm, since BufferedWriter.close does
			// nothing on a closed stream.
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null)
					bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Export the clusters containing their row identifiers in the taxon table in the form
	 * of sequences by saving them into different FASTA files (one per cluster).
	 * @param listClusters List of regroup clusters containing their indices
	 * @param associatedFasta Pathname of the FASTA file used to load sequences
	 * @param listAssociation List of association between the worksheet identifiers
	 * and the index in the FASTA file
	 * @param outputFolder Folder where to save FASTA files (one per cluster)
	 */
	public void exportFasta(List<CsvCluster> listClusters, 
			String associatedFasta, List<AssociatedFastaSequence> listAssociation, 
			String outputFolder) {
		
		// Sort now the list of association between taxon in the worksheet
		// and the index in the FASTA file
		Collections.sort(listAssociation, new Comparator<AssociatedFastaSequence>() {

			@Override
			public int compare(AssociatedFastaSequence o1,
					AssociatedFastaSequence o2) {
				// Sorts the caller's list in place by worksheet index so the per-row binary search
				// works. The subtraction expects indices small enough not to overflow, such as
				// non-negative row numbers.
				return o1.getIndexWorksheet()-o2.getIndexWorksheet();
			}
		});
		

		// Open the file
		FASTAReader fastaParser = null;
		List<FASTAFileRecord> listFastaRecords = null; // Fasta descriptions for the file
		// Parse errors are only printed, and listFastaRecords then stays null.
		try {
			fastaParser = new FASTAReader(new File(associatedFasta));
			fastaParser.parse();
			listFastaRecords = fastaParser.getFastaRecords();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (FastaReaderNotParsedException e1) {
			e1.printStackTrace();
		}
		if (listFastaRecords == null)
			return;

		// Now, for each cluster, find if, in its indices are some taxon
		// registered in the list of associations between the FASTA index of its
		// record and the taxon index in the worksheet
		for (CsvCluster cluster : listClusters) {
			
			String clusterName = cluster.getName();
			// Removes * / \ ? ( ) | : and " so the name can serve as a file name. Names that
			// differ only in these characters share one file.
			clusterName = clusterName.replaceAll("[\\*|/|\\\\|\\?|\\(|\\)|\\||:|\\\"]", "");
			
			// Rows with no association, or whose FASTA index is -1, write nothing. Files are
			// opened in append mode, so exporting again into the same folder adds every record
			// again.
			for (int worksheetIndex : cluster.getIndices()) {
				// Binary search to find the association of this row
				int res = Collections.binarySearch(listAssociation, worksheetIndex, new Comparator() {
					
					@Override
					public int compare(Object o1, Object o2) {
						// The key is the autoboxed row index, read back here through toString.
						return ((AssociatedFastaSequence)o1).getIndexWorksheet()-Integer.parseInt(o2.toString());
					}
				});
				
				// If found
				if (res >= 0) {
					// Get the FASTA index
					int indexFasta = listAssociation.get(res).getIndexFasta();
					// If valid index
					if (indexFasta != -1) {
						
						// Append FASTA record + sequence to the cluster file
						// FASTA file name corresponds to cluster name
						
						appendFasta(outputFolder+File.separator+clusterName+".fasta", 
								fastaParser, listFastaRecords.get(indexFasta), true);
					}
				}
			}
		}
	}
	
	/**
	 * Append a FASTA record and FASTA sequence into a file corresponding to the current cluster
	 * @param fastaFile File of the cluster to store the FASTA sequence
	 * @param fastaReader Helper to read sequence from FASTA file
	 * @param fastaRecord Record matching the taxon id for its FASTA sequence
	 * @param append Append in the file
	 */
	private void appendFasta(String fastaFile, FASTAReader fastaReader, FASTAFileRecord fastaRecord, boolean append) {
		// Opens and closes the file for each record and adds a '>' when the description lacks it.
		// The sequence is found by indexOf in the reader's record list, so fastaRecord must come
		// from that same list.
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(fastaFile, append));
			
			// Write the description first
			String description = fastaRecord.loadDescription();
			if (!description.startsWith(">"))
				description = ">"+description;
			bw.append(description);
			bw.newLine();
			
			// Write the sequence
			bw.append(fastaReader.getSequence(fastaReader.getFastaRecords().indexOf(fastaRecord)).toString());
			bw.newLine();
			
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidSequenceCharacterException e) {
			e.printStackTrace();
		} catch (FastaReaderNotParsedException e) {
			e.printStackTrace();
		} catch (SequenceTooLongException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null)
					bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
