/*
 * Combines one master CSV with several related CSVs entirely in memory and writes the result as
 * the master basename plus _combined.csv in the output directory. run loads the master first,
 * which fills modelMaster with the selected columns of each data row, modelMasterKey with each
 * row's key at the same position, and listHeaderMaster. Each related file then appends its own
 * selected columns, matched by key, to every master row and to the header. Finally the header and
 * rows are written with the given separator and quote character. Every file is read with
 * CsvBufferedReader, and its first line is taken as its header.
 */
package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csvUtils.CsvBufferedReader;
import com.calvetro.csvUtils.CsvWriter;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvEditorCombineWorksheetMultipleRunnable implements IRunnableWithProgress {

	private File fileMaster;
	/**
	 * Processed in array order, so their columns appear in the output in the same order.
	 */
	private File[] filesRelated;

	private int keyMasterColumnIndex;
	private int keyRelatedColumnIndex;
	private int[] masterExportColumnIndices;
	private int[] relatedExportColumnIndices;
	private File outputDirectory;
	private char separator;
	private char quotes;
	/**
	 * One list per master data row; it grows as each related file appends its columns.
	 */
	private List<List<String>> modelMaster;
	/**
	 * Key of each master row, index-aligned with modelMaster.
	 */
	private List<String> modelMasterKey;
	/**
	 * Output header, started in loadDocumentInMemory and extended by each related file.
	 */
	private List<String> listHeaderMaster;

	/**
	 * Builds a runnable with fixed paths but only exercises getValuesForIndices: indices 0 to 4
	 * with 3 excluded select uno, dos, tres and cinco.
	 */
	public static void main(String[] args) {
		CsvEditorCombineWorksheetMultipleRunnable runnable = new CsvEditorCombineWorksheetMultipleRunnable(
				new File("/home/demo/Escritorio/combinado/master/master.csv"),
				new File[] { new File("/home/demo/Escritorio/combinado/related/01.csv"),
						new File("/home/demo/Escritorio/combinado/related/02.csv"),
						new File("/home/demo/Escritorio/combinado/related/03.csv") },
				0, 0, new int[] { 1 }, new int[] { 1 },
				new File("/home/demo/Escritorio/combinado/output"), ';', '"');

		ArrayList<String> row = new ArrayList<String>();
		row.add("uno");
		row.add("dos");
		row.add("tres");
		row.add("cuatro");
		row.add("cinco");

		List<String> selection = runnable.getValuesForIndices(row, new int[] { 0, 1, 2, 3, 4 }, 3);
		System.out.println("selected: " + Arrays.toString(selection.toArray(new String[selection.size()])));
	}

	public CsvEditorCombineWorksheetMultipleRunnable(File fileMaster, File[] filesRelated, int keyMasterColumnIndex,
			int keyRelatedColumnIndex, int[] masterExportColumnIndices, int[] relatedExportColumnIndices,
			File outputDirectory, char separator, char quotes) {
		super();
		this.fileMaster = fileMaster;
		this.filesRelated = filesRelated;
		this.keyMasterColumnIndex = keyMasterColumnIndex;
		this.keyRelatedColumnIndex = keyRelatedColumnIndex;
		this.masterExportColumnIndices = masterExportColumnIndices;
		this.relatedExportColumnIndices = relatedExportColumnIndices;
		this.outputDirectory = outputDirectory;
		this.separator = separator;
		this.quotes = quotes;
	}

	private void printModel() {
		for (List<String> row : modelMaster) {
			System.out.println(StringUtils.join(row, ";"));
		}
	}

	/**
	 * Takes the first line as the header, maps each data row's key to its selected values, and
	 * then appends those values, or blanks, to every master row. Keys are matched as exact
	 * strings; when several rows share a key, the later one replaces the earlier in the map. Must
	 * run after loadDocumentInMemory, which creates the lists used here.
	 */
	private void readRelatedFile(File fileRelated, char separator, char quotes) throws IOException {
		CsvBufferedReader reader = new CsvBufferedReader(fileRelated, separator, quotes);
		List<String> row = new ArrayList<String>();
		List<String> listHeaders;
		Map<String, List<String>> mapRows;
		try {
			row = reader.readLine(); // header
			// Header values (removing key column at index keyRelatedColumnIndex)
			listHeaders = getValuesForIndices(row, relatedExportColumnIndices, keyRelatedColumnIndex);
			for (int i = 0; i < listHeaders.size(); i++) {
				// Appending the file's basename keeps same-named columns from different related
				// files apart in the output header.
				listHeaders.set(i, listHeaders.get(i) + " (" + FilenameUtils.getBasename(fileRelated.getName()) + ")");
			}
			listHeaderMaster.addAll(listHeaders); // add related header to master
			// header
			// Build map of rows (removing key column at index
			// keyRelatedColumnIndex)
			mapRows = new HashMap<String, List<String>>();
			while ((row = reader.readLine()) != null) {
				String key = row.get(keyRelatedColumnIndex);

				List<String> listValues = getValuesForIndices(row, relatedExportColumnIndices, keyRelatedColumnIndex);
				mapRows.put(key, listValues);
			}
		} finally {
			reader.close();
		}

		// add related rows
		for (int i = 0; i < modelMaster.size(); i++) {
			List<String> masterRow = modelMaster.get(i);
			String key = modelMasterKey.get(i);

			if (mapRows.containsKey(key)) {
				masterRow.addAll(mapRows.get(key));
			} else {
				// Blanks of the header's length keep unmatched rows aligned with later columns;
				// two selected related columns, for example, give two empty values.
				masterRow.addAll(createBlankRow(listHeaders.size()));
			}
		}
	}

	private List<String> createBlankRow(int len) {
		List<String> row = new ArrayList<String>(len);
		for (int i = 0; i < len; i++) {
			row.add("");
		}
		return row;
	}

	private List<String> getValuesForIndices(List<String> row, int[] indices) {
		return getValuesForIndices(row, indices, -1);
	}

	/**
	 * Returns row values in the order of indices, skipping the column equal to excludeIndex, where
	 * -1 excludes nothing. A row shorter than the largest index makes row.get throw
	 * IndexOutOfBoundsException.
	 */
	private List<String> getValuesForIndices(List<String> row, int[] indices, int excludeIndex) {
		List<String> listValues = new ArrayList<String>();
		for (int columnIndex : indices) {
			if (excludeIndex == -1 || columnIndex != excludeIndex) {
				listValues.add(row.get(columnIndex));
			}
		}
		return listValues;
	}

	/**
	 * Resets the model and reads the master. The header's selected names start the output header,
	 * and each data row keeps only the export columns, with its key stored separately. The key
	 * column therefore reaches the output only if it is among the export indices.
	 */
	private void loadDocumentInMemory(File fileCsv, char separator, char quotes) throws IOException {
		modelMaster = new ArrayList<List<String>>();
		modelMasterKey = new ArrayList<String>();

		List<String> row = new ArrayList<String>();
		CsvBufferedReader reader = new CsvBufferedReader(fileCsv, separator, quotes);
		try {
			row = reader.readLine(); // header
			String keyName = row.get(keyMasterColumnIndex);
			List<String> selectedNames = getValuesForIndices(row, this.masterExportColumnIndices);
			listHeaderMaster = new ArrayList<String>();
			listHeaderMaster.addAll(selectedNames);

			while ((row = reader.readLine()) != null) {
				String key = row.get(keyMasterColumnIndex);
				List<String> masterRow = getValuesForIndices(row, masterExportColumnIndices);
				List<String> exportRow = new ArrayList<String>();
				exportRow.addAll(masterRow);
				modelMaster.add(exportRow);
				modelMasterKey.add(key);
			}
		} finally {
			reader.close();
		}
	}

	private void writeOutputFile() throws IOException {
		String basename = FilenameUtils.getBasename(fileMaster.getName());
		File newOutputFile = new File(outputDirectory + "/" + basename + "_combined.csv");
		CsvWriter writer = new CsvWriter(newOutputFile, separator, quotes);

		writer.write(listHeaderMaster);
		for (List<String> row : modelMaster) {
			writer.write(row);
		}
		writer.close();
	}

	/**
	 * Reports 2 plus the number of related files as work units: one for the master, one per
	 * related file and one for writing. Cancellation is checked after each related file and throws
	 * InterruptedException. IOExceptions are wrapped in InvocationTargetException, and the monitor
	 * is marked done on every exit.
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Combine worksheets", 2 + filesRelated.length);
		try {
			monitor.subTask("Parsing combine file");
			try {
				monitor.subTask("Reading master file: " + this.fileMaster.getName());
				this.loadDocumentInMemory(this.fileMaster, this.separator, this.quotes);
				monitor.worked(1);
				for (File fr : filesRelated) {
					monitor.subTask("Reading file: " + fr.getName());
					this.readRelatedFile(fr, separator, quotes);
					monitor.worked(1);
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
				}
				monitor.subTask("Writing output file");
				writeOutputFile();
				monitor.worked(1);
			} catch (IOException e) {
				throw new InvocationTargetException(e);
			}
		} finally {
			monitor.done();
		}
	}

}
