/*
 * Links FASTA records to worksheet rows that share a string key and prints the links to standard
 * output. run() first scans the FASTA records, keyed by description, then the worksheet, keyed by
 * the chosen columns joined with worksheetSeparator. Both scans write into one list of
 * SequenceAssociationRecord that is kept sorted by key. Each record collects the FASTA positions
 * and the worksheet row positions for its key. Any failure is rethrown wrapped in
 * InvocationTargetException.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.csveditor.model.SequenceAssociationRecord;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class AssociateIndicesRunnable implements IRunnableWithProgress {

	private File sequenceFile;
	private File worksheetFile;
	private List<Integer> worksheetColumns;
	private String worksheetSeparator;

	/**
	 * A reader passed to a constructor is used without calling parse(). Only a reader built here
	 * from sequenceFile is parsed.
	 */
	private FASTAReader fastaReader;

	/**
	 * Kept in ascending key order, which the binarySearch calls require. The list is never
	 * cleared, so a second run() adds to the first run's records.
	 */
	private List<SequenceAssociationRecord> listAssociationRecords = new ArrayList<SequenceAssociationRecord>();

	public AssociateIndicesRunnable(File sequenceFile, File worksheetFile, List<Integer> worksheetColumns, String worksheetSeparator) {
		this.sequenceFile = sequenceFile;
		this.worksheetFile = worksheetFile;
		this.worksheetColumns = worksheetColumns;
		this.worksheetSeparator = worksheetSeparator;
	}

	public AssociateIndicesRunnable(FASTAReader fastaReader, File worksheetFile, List<Integer> worksheetColumns, String worksheetSeparator) {
		this.fastaReader = fastaReader;
		this.worksheetFile = worksheetFile;
		this.worksheetColumns = worksheetColumns;
		this.worksheetSeparator = worksheetSeparator;
	}

	/**
	 * The single-column constructors leave worksheetSeparator null. With one column the separator
	 * is never appended, so it is never read.
	 */
	public AssociateIndicesRunnable(File sequenceFile, File worksheetFile, int worksheetColumn) {
		this.sequenceFile = sequenceFile;
		this.worksheetFile = worksheetFile;
		worksheetColumns = new ArrayList<Integer>();
		worksheetColumns.add(worksheetColumn);
	}

	public AssociateIndicesRunnable(FASTAReader fastaReader, File worksheetFile, int worksheetColumn) {
		this.fastaReader = fastaReader;
		this.worksheetFile = worksheetFile;
		worksheetColumns = new ArrayList<Integer>();
		worksheetColumns.add(worksheetColumn);
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Associate files", 2);
		try {
			// scan sequence file
			monitor.subTask("Scanning sequence file");
			scanSequenceFile();
			monitor.worked(1);

			// find indices for each key
			monitor.subTask("Scanning worksheet file");
			scanWorksheetFile();
			monitor.worked(1);

			// print association
			printAssociation();
		} catch (Exception ex) {
			throw new InvocationTargetException(ex);
		} finally {
			monitor.done();
		}
	}

	private void scanSequenceFile() throws FileNotFoundException, IOException, FastaReaderNotParsedException {
		if (fastaReader == null) {
			fastaReader = new FASTAReader(sequenceFile);
			fastaReader.parse();
		}

		int counter = 0;
		for (FASTAFileRecord ffr : fastaReader.getFastaRecords()) {
			String name = ffr.getDescriptionSB().toString();
			// Collections.binarySearch passes the list element first and the search key second.
			// That is why o1 is cast to the record and o2 to String.
			int res = Collections.binarySearch(listAssociationRecords, name, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return ((SequenceAssociationRecord) (o1)).getKey().compareTo((String) o2);
				}
			});
			// A miss returns -(insertionPoint) - 1, and -res - 1 recovers the insertion point. For
			// keys [a, c], searching b gives -2, so the new record goes in at index 1. A repeated
			// description adds its position to the existing record.
			if (res < 0) {
				SequenceAssociationRecord sar = new SequenceAssociationRecord(name);
				sar.addFastaIndex(counter);
				listAssociationRecords.add(-res - 1, sar);
			} else {
				listAssociationRecords.get(res).addFastaIndex(counter);
			}
			counter++;
		}
	}

	private void scanWorksheetFile() throws IOException, InterruptedException, CSVUtils.ColumnCountNotDoneException {
		CSVUtils csvUtils = new CSVUtils(worksheetFile);
		char separator = CSVUtils.autodetectSeparator(worksheetFile);
		char delimiter = CSVUtils.autodetectDelimiter(worksheetFile, separator);

		int columnCount = 0;
		// When autodetectDelimiter returns 'N', both passes use the overloads that take no
		// delimiter argument.
		if (delimiter == 'N') {
			csvUtils.parseColumnCount(separator, new NullProgressMonitor());
		} else {
			csvUtils.parseColumnCount(separator, delimiter, new NullProgressMonitor());
		}
		// parseColumnCount must run before getColumnCount and getRowsBuffered; otherwise
		// ColumnCountNotDoneException is raised.
		columnCount = csvUtils.getColumnCount();
		List<List<String>> model = null;
		if (delimiter == 'N')
			model = csvUtils.getRowsBuffered(columnCount, separator, true, false, new NullProgressMonitor());
		else
			model = csvUtils.getRowsBuffered(columnCount, separator, delimiter, true, false, new NullProgressMonitor());

		int counter = 0;
		for (List<String> row : model) {
			StringBuilder builder = new StringBuilder();
			// Builds the key from the chosen columns in list order. For columns [0, 2], separator
			// "|" and row [x, y, z] the key is "x|z". It must equal a FASTA description exactly to
			// join that record. A row shorter than a chosen index throws.
			builder.append(row.get(worksheetColumns.get(0)));
			if (worksheetColumns.size() > 1)
				for (int i = 1; i < worksheetColumns.size(); i++)
					builder.append(worksheetSeparator + row.get(worksheetColumns.get(i)));

			int res = Collections.binarySearch(listAssociationRecords, builder.toString(), new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return ((SequenceAssociationRecord) (o1)).getKey().compareTo((String) o2);
				}
			});
			if (res < 0) { // inasociabil
				// An unmatched row adds a record holding its worksheet index. A later row with the
				// same key then finds it and records its index there.
				SequenceAssociationRecord sar = new SequenceAssociationRecord(builder.toString());
				sar.addWorksheetIndex(counter);
				listAssociationRecords.add(-res - 1, sar);
			} else {
				listAssociationRecords.get(res).addWorksheetIndex(counter);
			}
			// Counts from 0 over the rows returned by getRowsBuffered, so the stored index is a
			// position in that buffered list.
			counter++;
		}
	}

	public void printAssociation() {
		for (SequenceAssociationRecord sar : listAssociationRecords)
			System.out.println(sar);
	}

}
