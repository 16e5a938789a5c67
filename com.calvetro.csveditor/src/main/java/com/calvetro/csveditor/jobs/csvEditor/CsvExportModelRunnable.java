/*
 * Writes selected model rows to one CSV file: optional comment text, a header of quoted column
 * names, then one line per written row with the chosen columns quoted and separated. When a
 * non-empty list of matching names was given, a row is written only if the name built from its
 * association columns appears in that list; otherwise every selected row is written. Progress
 * advances in chunks of about a hundredth of the rows, and cancellation is checked after each row.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvExportModelRunnable implements IRunnableWithProgress {

	private List<List<String>> model;
	private List<Integer> rowIndices;
	private List<String> columnNames;
	private List<Integer> columnIndices;
	private File outputFile;
	private String comments;

	private String separator = ";";
	private String delimiter = "\"";
	/**
	 * Formats progress counts with grouping, for example 12345 as 12,345 using the default
	 * locale's grouping character.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	private int taskUnit = 1;

	private List<String> listMatchingNames;
	private int[] listAssociationIndices;
	private String associationSeparator;

	/**
	 * Only this constructor sets separator and delimiter; the others keep a semicolon and a double
	 * quote.
	 */
	public CsvExportModelRunnable(List<List<String>> model, List<Integer> rowIndices, List<String> columnNames, List<Integer> columnIndices, File outputFile, String comments, String separator, String delimiter) {
		super();
		this.model = model;
		this.rowIndices = rowIndices;
		this.columnNames = columnNames;
		this.columnIndices = columnIndices;
		this.outputFile = outputFile;
		this.comments = comments;
		this.separator = separator;
		this.delimiter = delimiter;
	}

	public CsvExportModelRunnable(List<List<String>> model, List<Integer> rowIndices, List<String> columnNames, List<Integer> columnIndices, File outputFile, String comments) {
		this.model = model;
		this.rowIndices = rowIndices;
		this.columnNames = columnNames;
		this.columnIndices = columnIndices;
		this.outputFile = outputFile;
		this.comments = comments;
	}

	/**
	 * The only constructors that set listMatchingNames also set the association indices and
	 * separator that buildSequenceName needs.
	 */
	public CsvExportModelRunnable(List<List<String>> model, List<Integer> rowIndices, List<String> columnNames, List<Integer> columnIndices, int[] listAssociationIndices, String associationSeparator, List<String> listMatchingNames, File outputFile, String comments) {
		this.model = model;
		this.rowIndices = rowIndices;
		this.columnNames = columnNames;
		this.columnIndices = columnIndices;
		this.listAssociationIndices = listAssociationIndices;
		this.associationSeparator = associationSeparator;
		this.listMatchingNames = listMatchingNames;
		this.outputFile = outputFile;
		this.comments = comments;
	}

	public CsvExportModelRunnable(List<List<String>> model, List<Integer> rowIndices, List<String> columnNames, List<Integer> columnIndices, File outputFile) {
		// A null comments value writes no comment line.
		this(model, rowIndices, columnNames, columnIndices, outputFile, null);
	}

	public CsvExportModelRunnable(List<List<String>> model, List<Integer> rowIndices, List<String> columnNames, List<Integer> columnIndices, int[] listAssociationIndices, String associationSeparator, List<String> listMatchingNames, File outputFile) {
		this(model, rowIndices, columnNames, columnIndices, listAssociationIndices, associationSeparator, listMatchingNames, outputFile, null);
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			exportModel(monitor);
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		}
	}

	private void exportModel(IProgressMonitor monitor) throws InterruptedException, IOException {
		// Total work equals the row count and each report adds taskUnit: 250 rows give taskUnit 2
		// and 125 reports of 2, summing to 250.
		if (this.rowIndices.size() > 100) {
			this.taskUnit = this.rowIndices.size() / 100;
		}

		monitor.beginTask("Export worksheet selection", this.rowIndices.size());

		// Any existing output file is truncated.
		BufferedWriter bwriter = new BufferedWriter(new FileWriter(this.outputFile));
		try {
			// Append the comments/headers to the first lines
			if (this.comments != null && this.comments.length() > 0) {
				// Comments are written as given, so multi-line text must carry its own line
				// breaks.
				bwriter.append(this.comments);
				bwriter.newLine();
			}

			// Write Header
			for (String cn : this.columnNames) {
				// Each header cell ends with the separator, the last one included, matching the
				// layout of the data lines.
				bwriter.append(this.delimiter + cn + this.delimiter + this.separator);
			}
			bwriter.newLine();
			List<String> row;
			int rowIndex;
			boolean doWrite;

			for (int i = 0; i < this.rowIndices.size(); i++) {
				rowIndex = this.rowIndices.get(i);
				row = this.model.get(rowIndex);
				doWrite = false;

				if (listMatchingNames != null && listMatchingNames.size() > 0) {
					String csvSequenceName = buildSequenceName(row);

					// listMatchingNames must be sorted in natural String order for binarySearch to
					// find names.
					if (Collections.binarySearch(this.listMatchingNames, csvSequenceName) >= 0) {
						doWrite = true;
					}
				} else {
					doWrite = true;
				}

				if (doWrite) {
					for (int co : this.columnIndices) {
						bwriter.append(this.delimiter + row.get(co) + this.delimiter + this.separator);
					}
					bwriter.newLine();
				}
				// Update the monitor progress
				if (i % this.taskUnit == 0) {
					monitor.worked(this.taskUnit);
					// The count shown is i, the number of rows handled before the current one.
					monitor.subTask("Exported " + this.decimalFormat.format(i) + " rows of " + this.decimalFormat.format(this.rowIndices.size()));
				}
				// Send cancel signal
				if (monitor.isCanceled()) {
					// Thrown inside the try, so the writer is closed and monitor.done runs; rows
					// written so far stay in the file.
					throw new InterruptedException();
				}
			}
		} finally {
			bwriter.close();
			monitor.done();
		}
	}

	/**
	 * Each association column is trimmed before joining; the indices are data indices, so the two
	 * leading model cells are skipped.
	 */
	private String buildSequenceName(List<String> row) {
		List<String> cols = new ArrayList<String>();
		for (int columnIndex : this.listAssociationIndices) {
			cols.add(row.get(columnIndex + 2).trim());
		}
		return StringUtils.join(cols, this.associationSeparator);
	}

}
