/*
 * Helper operations bound to one CSVEditor, acting on its SWT table, its JFace viewer and its
 * model, which is a list of row lists. Cell replacement, row insertion and column hiding each
 * record undo actions in the editor's action list, and replacement also records a modified-record
 * entry. Column lookups walk the table's display order and filter columns by width, header check
 * image and the reserved "!@_" name prefix. Export and save hand the work to runnables that run
 * inside a ProgressMonitorDialog. Column 1 holds the 1-based row number, and several methods rely
 * on this.
 */
package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.editors.CSVEditorInput;
import com.calvetro.csveditor.jobs.csvEditor.CSVEditorSaveDocumentRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvColumnSelectionListener;
import com.calvetro.csveditor.jobs.csvEditor.CsvExportModelRunnable;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnHide;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowAdd;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowEdit;
import com.calvetro.csveditor.model.WorksheetXmlManager;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IViewPart;
import org.xml.sax.SAXException;

/**
 * Each instance serves a single editor given at construction; apart from the two static methods,
 * every method reads or changes that editor's widgets and model.
 */
public class CsvEditorUtils2 {

	private CSVEditor csvEditor;
	private int selectColorCount = 0;
	private int[] relationIndices;
	/**
	 * Copied once from the editor at construction, so later changes to the editor's debug flag are
	 * not seen by methods that read this field.
	 */
	private boolean debug = false;

	public CsvEditorUtils2(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		this.debug = csvEditor.getDebug();
	}

	/**
	 * The row is taken by viewer position, which can differ from model position, so the undo and
	 * modified records use the row number in column 1 minus one instead; for example, a row whose
	 * column 1 reads "5" is recorded as model row 4. The regexp is a Java regex, a malformed one
	 * throws PatternSyntaxException before anything changes, and the replacement may use $n group
	 * references.
	 */
	public void replace(String regexp, String replacement, int column, int rowIndex) throws PatternSyntaxException {

		List<String> row = (ArrayList<String>) csvEditor.getTableViewer().getElementAt(rowIndex);
		String cellText = row.get(column);
		row.set(column, cellText.replaceAll(regexp, replacement));
		// Refreshes only this element's labels rather than the whole viewer.
		csvEditor.getTableViewer().update(row, null);

		int fastaRowIndex = -1;
		int fastaColIndex = -1;
		// cellText still holds the old value and row.get(column) the new one, so both records pair
		// old with new.
		csvEditor.getListModifiedRecords().add(new CsvModifiedRecord(Integer.parseInt(row.get(1)) - 1, column,
				fastaRowIndex, fastaColIndex, cellText, row.get(column)));
		csvEditor.getListActions().add(
				new CsvActionRowEdit(Integer.parseInt(row.get(1)) - 1, column, cellText, row.get(column)));

		if (debug) {
			System.out.println("Replacing '" + cellText + "' with '" + replacement + "'");
		}

		csvEditor.setAsModified();

	}

	/**
	 * Clears the table selection and then selects the table item at that index, the same as
	 * selectColumn.
	 */
	public void replace(int indice) {

		csvEditor.getTable().deselectAll();
		csvEditor.getTable().select(indice);

	}

	public void selectColumn(int indice) {

		csvEditor.getTable().deselectAll();
		csvEditor.getTable().select(indice);

	}

	/**
	 * Reads the displayed item text rather than the model and returns table item indices. For a
	 * column showing "", "--UD--" and "3,5", empty=true yields [0, 1] and empty=false yields [2].
	 */
	public List<Integer> filterByColumnInformation(int column, boolean empty) {

		// If empty = true, tested fields are considered valid if either empty or --UD--
		int rowCount = csvEditor.getTable().getItemCount();
		List<Integer> listIndices = new ArrayList<Integer>();

		for (int i = 0; i < rowCount; i++) {
			String cellValue = csvEditor.getTable().getItem(i).getText(column).replace(',', '.');
			if (empty) {
				if (cellValue.isEmpty() || cellValue.equals("--UD--")) {
					listIndices.add(i);
				}
			} else {
				if (!cellValue.isEmpty() && !cellValue.equals("--UD--")) {
					listIndices.add(i);
				}
			}
		}

		return listIndices;
	}

	public int getSelectColorCount() {
		return this.selectColorCount;
	}

	public int[] getAssociationIndices() {
		return this.relationIndices;
	}

	/**
	 * Null passes through; otherwise commas become dots and letters are upper-cased, so "1,5e-3"
	 * becomes "1.5E-3".
	 */
	public static String formatDoubleValue(String value) {
		if (value == null) {
			return null;
		}
		String format = value.replace(",", ".");
		format = format.toUpperCase();
		return format;
	}

	/**
	 * The character class leaves out 'e', so exponent numbers such as "1.5e-10" still count as
	 * numeric, while any other letter in any row makes the column ALPHA. An empty model gives
	 * NUMERIC, and a row shorter than columnIndex throws IndexOutOfBoundsException.
	 */
	public int detectDataType(int columnIndex) throws PatternSyntaxException, IndexOutOfBoundsException {

		String pattern = "(?i).*[abcdfghijklmnopqrstuvwxyz].*";
		for (ArrayList<String> row : (ArrayList<ArrayList<String>>) csvEditor.getModel()) {
			if (row.get(columnIndex).matches(pattern)) {
				return CSVEditor.COLUMN_TYPE_ALPHA;
			}
		}
		return CSVEditor.COLUMN_TYPE_NUMERIC;
	}

	public boolean isColumnInteger(int columnIndex) {

		// Checks if every field is either an integer or empty
		try {
			// Cells that are blank after trimming are skipped; the first cell that fails to parse
			// ends the scan with false, and an empty model gives true.
			for (List<String> row : (ArrayList<List<String>>) csvEditor.getModel()) {
				if (!row.get(columnIndex).trim().isEmpty()) {
					Integer.parseInt(row.get(columnIndex));
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	public boolean isColumnDouble(int columnIndex) {

		// Checks if every field is either numeric or empty
		try {
			// Same scan as isColumnInteger but with Double.parseDouble, which also accepts forms
			// like "1e5", "NaN" and "Infinity" but rejects comma decimals such as "3,5".
			for (List<String> row : (ArrayList<List<String>>) csvEditor.getModel()) {
				if (!row.get(columnIndex).trim().isEmpty()) {
					Double.parseDouble(row.get(columnIndex));
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the same letter pattern as detectDataType but returns the model position of the first
	 * matching row, or -1 when none matches; for rows "1", "2", "x" it returns 2.
	 */
	public int hasAlphabeticalValuesInColumn(int columnIndex) throws PatternSyntaxException, IndexOutOfBoundsException {

		int counter = 0;
		String pattern = "(?i).*[abcdfghijklmnopqrstuvwxyz].*";
		for (ArrayList<String> row : (ArrayList<ArrayList<String>>) csvEditor.getModel()) {
			if (row.get(columnIndex).matches(pattern)) {
				System.out.println("Hace match en: " + row.get(columnIndex));
				return counter;
			}
			counter++;
		}
		return -1;

	}

	/**
	 * The "#multihit=" comment line is passed only when the editor has a multihit file, and null
	 * otherwise. The dialog runs the runnable forked and cancelable; failures inside it arrive as
	 * InvocationTargetException and cancellation as InterruptedException.
	 */
	public void exportModel(List<Integer> rowIndices, List<Integer> columnIndices, List<String> columnNames,
			File outputFile) throws InvocationTargetException, InterruptedException {

		File multihit = this.csvEditor.getMultiHitFile();
		String comments = null;
		if (multihit != null) {
			comments = "#multihit=" + multihit.getAbsolutePath();
		}

		CsvExportModelRunnable runnable = new CsvExportModelRunnable((List<List<String>>) csvEditor.getModel(),
				rowIndices, columnNames, columnIndices, outputFile, comments);

		ProgressMonitorDialog pmd = new ProgressMonitorDialog(csvEditor.getSite().getShell());
		pmd.run(true, true, runnable);

	}

	/**
	 * Same flow as the shorter overload, with the association columns, separator and matching
	 * names also handed to the runnable.
	 */
	public void exportModel(List<Integer> rowIndices, List<Integer> columnIndices, List<String> columnNames,
			int listAssociationColumnIndices[], String associationSeparator, List<String> listMatchingNames,
			File outputFile) throws InvocationTargetException, InterruptedException {

		File multihit = this.csvEditor.getMultiHitFile();
		String comments = null;
		if (multihit != null) {
			comments = "#multihit=" + multihit.getAbsolutePath();
		}

		CsvExportModelRunnable runnable = new CsvExportModelRunnable((List<List<String>>) csvEditor.getModel(),
				rowIndices, columnNames, columnIndices, listAssociationColumnIndices, associationSeparator,
				listMatchingNames, outputFile, comments);

		ProgressMonitorDialog pmd = new ProgressMonitorDialog(csvEditor.getSite().getShell());
		pmd.run(true, true, runnable);

	}

	/**
	 * Entries are creation indices listed in display order; after the user drags column 3 ahead of
	 * column 2, this returns [0, 1, 3, 2].
	 */
	public List<Integer> getColumnOrderAsList() {

		List<Integer> listColumnIndices = new ArrayList<Integer>();
		for (int co : csvEditor.getTable().getColumnOrder()) {
			listColumnIndices.add(co);
		}

		return listColumnIndices;

	}

	public int[] getColumnOrderAsArray() {

		return csvEditor.getTable().getColumnOrder();
	}

	public String[] getColumnNamesAsArray(final boolean ignoreFirst, final boolean ignoreUnchecked,
			final boolean ignoreInvisible) {

		List<String> listNames = this.getColumnNamesAsList(ignoreFirst, ignoreUnchecked, ignoreInvisible);
		return listNames.toArray(new String[listNames.size()]);

	}

	/**
	 * Names come back in the same display order and filtered in the same way as
	 * getColumnIndicesAsList with these flags.
	 */
	public List<String> getColumnNamesAsList(final boolean ignoreFirst, final boolean ignoreUnchecked,
			final boolean ignoreInvisible) {

		List<String> columnNames = new ArrayList<String>();
		TableColumn[] tableColumns = csvEditor.getTable().getColumns();
		List<Integer> listIndices = getColumnIndicesAsList(ignoreFirst, ignoreUnchecked, ignoreInvisible);

		for (int li : listIndices) {
			columnNames.add(tableColumns[li].getText());
		}

		return columnNames;
	}

	public int[] getColumnIndicesAsArray(List<String> columnNames) {

		return getColumnIndicesAsArray(columnNames.toArray(new String[columnNames.size()]));

	}

	public int[] getColumnIndicesAsArray(String[] columnNames) {

		List<Integer> listIndices = this.getColumnIndicesAsList(columnNames);

		int[] arrayIndices = new int[listIndices.size()];

		for (int i = 0; i < listIndices.size(); i++) {
			arrayIndices[i] = listIndices.get(i);
		}

		return arrayIndices;

	}

	public List<Integer> getColumnIndicesAsList(List<String> columnNames) {

		return getColumnIndicesAsList(columnNames.toArray(new String[columnNames.size()]));

	}

	public List<Integer> getColumnIndicesAsList(String[] columnNames) {

		// Cloned before sorting so the caller's array keeps its order; the sort is what lets
		// binarySearch work.
		String[] sortedNames = columnNames.clone();
		List<Integer> listIndices = new ArrayList<Integer>();

		Arrays.sort(sortedNames);
		TableColumn[] tableColumns = csvEditor.getTable().getColumns();
		int[] columnOrder = csvEditor.getTable().getColumnOrder();

		for (int i = 0; i < columnOrder.length; i++) {

			// Creation indices 0 and 1 are never returned. The result follows display order, not
			// the order of the names given: for names {"b", "a"}, order [0, 1, 3, 2], column 2
			// named "a" and column 3 named "b", the result is [3, 2]. Duplicate header names all
			// match.
			if (columnOrder[i] > 1) {

				int res = Arrays.binarySearch(sortedNames, tableColumns[columnOrder[i]].getText());
				if (res >= 0) {
					listIndices.add(columnOrder[i]);
				}
			}
		}

		return listIndices;

	}

	public int[] getColumnIndicesAsArray(final boolean ignoreFirst, final boolean ignoreUnchecked,
			final boolean ignoreInvisible) {

		List<Integer> columnIndices = getColumnIndicesAsList(ignoreFirst, ignoreUnchecked, ignoreInvisible);
		int[] arrayIndices = new int[columnIndices.size()];

		for (int i = 0; i < columnIndices.size(); i++) {
			arrayIndices[i] = columnIndices.get(i);
		}

		return arrayIndices;

	}

	public List<Integer> getColumnIndicesAsList(final boolean ignoreFirst, final boolean ignoreUnchecked,
			final boolean ignoreInvisible) {

		List<Integer> listIndices = new ArrayList<Integer>();
		int[] columnOrder = getColumnOrderAsArray();
		TableColumn[] tableColumns = csvEditor.getTable().getColumns();

		boolean visible, checked, write;

		for (int columnIndex : columnOrder) {

			String columnName = tableColumns[columnIndex].getText();
			visible = true;
			if (tableColumns[columnIndex].getWidth() == 0) {
				visible = false;
			}

			checked = false;
			Image colImage = tableColumns[columnIndex].getImage();
			if (colImage != null) {
				if (colImage.equals(CSVEditor.CHECK_ENABLED)) {
					checked = true;
				}
			}
			if (columnIndex == 1 && !ignoreUnchecked) {
				checked = true;
			}

			// true = write; false = not write
			write = true;
			if (ignoreFirst) {
				if (columnIndex == 0 || columnIndex == 1) {
					write = false;
				}
			}
			if (ignoreUnchecked) {
				if (!checked) {
					write = false;
				}
			}
			if (ignoreInvisible) {
				if (!visible) {
					write = false;
				}
			}
			if (columnName.startsWith("!@_")) {
				write = false;
			}

			if (write) {
				listIndices.add(columnIndex);
			}

		}

		return listIndices;

	}

	/**
	 * Overwrites the file. Every field, the last included, is quoted and followed by ';', so
	 * fields A and B give the header "A";"B"; and DEFAULT_ROW_COUNT lines of "";""; after it. The
	 * writer is closed in finally; true is returned only when no IOException escapes.
	 */
	public static boolean createEmptyWorksheetTemplate(File newFile) throws IOException {

		BufferedWriter bw = new BufferedWriter(new FileWriter(newFile, false));
		try {
			for (String field : CSVEditorInput.DEFAULT_FIELDS) {
				bw.append("\"" + field + "\";");
			}
			bw.newLine();
			for (int i = 0; i < CSVEditorInput.DEFAULT_ROW_COUNT; i++) {
				for (int j = 0; j < CSVEditorInput.DEFAULT_FIELDS.length; j++) {
					bw.append("\"\";");
				}
				bw.newLine();
			}

		} finally {
			bw.close();

		}
		return true;
	}

	/**
	 * The width starts at the header text extent plus 20, is raised to the widest cell extent, and
	 * then gets 14 added. A 50px header and a 90px widest cell give max(70, 90) + 14 = 104. Any
	 * failure is rethrown wrapped in a plain Exception.
	 */
	public void fitToContent(int column) throws Exception {

		try {
			GC gc = new GC(csvEditor.getTable());
			gc.setFont(csvEditor.getTable().getFont());
			int rowCount = csvEditor.getTable().getItemCount();
			// Initial width
			int width = gc.stringExtent(this.csvEditor.getTable().getColumn(column).getText()).x + 20;
			gc.setFont(csvEditor.getTable().getFont());
			for (int i = 0; i < rowCount; i++) {
				String cellValue = csvEditor.getTable().getItem(i).getText(column);
				int widthRow = gc.stringExtent(cellValue).x;
				if (width < widthRow) {
					width = widthRow;
				}
			}
			gc.dispose();
			this.csvEditor.getTable().getColumn(column).setWidth(width + 14);
		} catch (Exception ex) {
			throw new Exception(ex);
		}

	}

	/**
	 * Sorts the caller's list in place, which binarySearch needs; an unmodifiable list makes the
	 * sort throw UnsupportedOperationException. Columns 0 and 1 are never touched.
	 */
	public int hideColumns(List<String> columnNames) {
		int countHiddenColumns = 0;
		long timestamp = System.currentTimeMillis();
		Collections.sort(columnNames);
		TableColumn[] columns = csvEditor.getTable().getColumns();
		for (int i = 2; i < columns.length; i++) {

			int res = Collections.binarySearch(columnNames, columns[i].getText());
			if (res >= 0) {
				// All hides from one call share the same timestamp, and each records the width
				// before hiding so it can be restored.
				this.csvEditor.getListActions().add(
						new CsvActionColumnHide(i, this.csvEditor.getTable().getColumn(i).getWidth(), timestamp));
				columns[i].setWidth(0);
				columns[i].setImage(CSVEditor.CHECK_DISABLED);
				countHiddenColumns++;
			} else {
				// Every unlisted column that is not reserved is set to width 100, so a call also
				// shows columns hidden earlier.
				if (!columns[i].getText().startsWith("!@_")) {
					columns[i].setWidth(100);
				}
			}

		}
		return countHiddenColumns;

	}

	/**
	 * Arrays.asList is backed by the array, so the sort inside hideColumns also reorders the
	 * caller's array.
	 */
	public int hideColumns(String[] columnNames) {
		List<String> listNames = Arrays.asList(columnNames);
		return hideColumns(listNames);
	}

	/**
	 * New rows take the width of model row 0, so an empty model throws IndexOutOfBoundsException
	 * when numRows is positive. Each new row has "0" in column 0 and "" elsewhere and is inserted
	 * at insertionIndex + 1; with insertionIndex 2 and numRows 2, the new rows land at 3 and 4 and
	 * the rows after them shift down by two.
	 */
	public void addRows(TableViewer tViewer, int insertionIndex, int numRows) {

		ArrayList<ArrayList<String>> model = (ArrayList<ArrayList<String>>) csvEditor.getModel();
		long timestamp = System.currentTimeMillis();
		for (int c = 0; c < numRows; c++) {
			ArrayList<String> newRow = new ArrayList<String>();
			for (int i = 0; i < model.get(0).size(); i++) {
				newRow.add(i == 0 ? "0" : "");
			}
			model.add(insertionIndex + 1, newRow);
			csvEditor.getListActions().add(new CsvActionRowAdd(insertionIndex + 1, timestamp));
		}

		// Renumbers column 1 across the whole model to 1-based positions, which keeps the
		// row-number rule that replace relies on.
		for (int i = 0; i < model.size(); i++) {
			model.get(i).set(1, String.valueOf(i + 1));
		}
		csvEditor.getTableViewer().refresh();

	}

	/**
	 * Returns the first column whose header is "e-value", "evalue" or "e", ignoring case, or -1 if
	 * no header matches.
	 */
	public int getEvalueColumn() {

		TableColumn[] tableColumns = csvEditor.getTable().getColumns();

		for (int i = 0; i < tableColumns.length; i++) {
			String name = tableColumns[i].getText();
			if (name.equalsIgnoreCase("e-value") || name.equalsIgnoreCase("evalue") || name.equalsIgnoreCase("e")) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Delegates the whole merge to CsvCombineWorksheets and returns the Point its combine call
	 * produces.
	 */
	public Point combineWorksheets(String masterFile, String relatedFile, int masterKeyColumnIndex,
			int relatedKeyColumnIndex, int[] masterExportColumnIndices, int[] relatedExportColumnIndices,
			boolean masterHasHeader, boolean relatedHasHeader, String outputFile, String[] combinedColumnNames) {

		CsvCombineWorksheets ccw = new CsvCombineWorksheets(masterFile, relatedFile);
		Point associationCount = ccw.combine(masterKeyColumnIndex, relatedKeyColumnIndex, masterExportColumnIndices,
				relatedExportColumnIndices, masterHasHeader, relatedHasHeader, outputFile, combinedColumnNames);

		return associationCount;

	}

	/**
	 * Prints each row as "[size]" followed by each cell and " # ", one row per line.
	 */
	public void printModel() {
		List<List<String>> model = (List<List<String>>) csvEditor.getModel();
		for (List<String> row : model) {
			System.out.print("[" + row.size() + "]");
			for (String col : row) {
				System.out.print(col + " # ");
			}
			System.out.println("");
		}
	}

	public void printModel(List<List<String>> model) {
		for (List<String> row : model) {
			System.out.print("[" + row.size() + "]");
			for (String col : row) {
				System.out.print(col + " # ");
			}
			System.out.println("");
		}
	}

	public void refreshTableViewerColumnListeners() {

		// Old listeners are removed first so a column never holds two; any exception during
		// removal is swallowed so the clear still happens.
		TableColumn[] tableColumns = csvEditor.getTableViewer().getTable().getColumns();

		
		for(CsvColumnSelectionListener l : csvEditor.getListColumnListeners()) {
			try {
				l.getTableViewerColumn().getColumn().removeSelectionListener(l);
			}catch(Exception e){}
		}
		csvEditor.getListColumnListeners().clear();
		
		// "Select" and "#" (columns 0 and 1) take no column check listener
		for (int i = 2; i < tableColumns.length; i++) {

			TableColumn tableColumn = tableColumns[i];
			// JFace stores the TableViewerColumn on its column under this data key; a column
			// created without one yields null here and fails on the next line.
			TableViewerColumn tvc =  (TableViewerColumn) tableColumn.getData("org.eclipse.jface.columnViewer");
			
			
			CsvColumnSelectionListener columnListener = new CsvColumnSelectionListener(csvEditor,tvc, i);
			tvc.getColumn().addSelectionListener(columnListener);
			csvEditor.getListColumnListeners().add(columnListener);
			
		}
	}

	/**
	 * A temporary input goes through doSaveAs first; the save below then writes getCsvFile(),
	 * which a successful save-as has already switched to the new file. The file is written with
	 * ';' as separator and '"' as quote.
	 */
	public void doSave(IProgressMonitor monitor) {

		if (((CSVEditorInput) csvEditor.getEditorInput()).isTemporary()) {
			csvEditor.doSaveAs();
		}

		CSVEditorSaveDocumentRunnable saveRunnable = new CSVEditorSaveDocumentRunnable(csvEditor,
				csvEditor.getCsvFile(), ';', '"');
		ProgressMonitorDialog pmd = new ProgressMonitorDialog(csvEditor.getSite().getShell());
		try {
			pmd.run(true, true, saveRunnable);
			IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
			if (viewPart != null) {
				FileExplorerBasic fileExplorer = (FileExplorerBasic) viewPart;
				fileExplorer.getFileViewer().refresh(csvEditor.getCsvFile());
			}
			// Reached only when the runnable succeeded; after a failure (stack trace printed) or a
			// cancellation (ignored), the modified records and dirty state stay as they were.
			csvEditor.getListModifiedRecords().clear();
			csvEditor.setModified(false);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The dialog opens in the current file's folder, or in the "workspace" preference when that
	 * folder is unknown.
	 */
	public void doSaveAs() {

		CSVEditorInput editorInput = (CSVEditorInput) csvEditor.getEditorInput();
		FileDialog dialog = new FileDialog(csvEditor.getSite().getShell(), SWT.SAVE);
		dialog.setText("Save as...");
		dialog.setFileName(csvEditor.getCsvFile().getName());
		String prefSaveLocation = csvEditor.getCsvFile().getParent();
		String[] extensionFilter = new String[] { "*.csv", "*.*" };
		String[] nameFilter = new String[] { "Comma separated value (CSV)", "All files" };
		dialog.setFilterNames(nameFilter);
		dialog.setFilterExtensions(extensionFilter);
		if (prefSaveLocation != null && !prefSaveLocation.isEmpty()) {
			dialog.setFilterPath(prefSaveLocation);
		} else {
			dialog.setFilterPath(PreferenceManager.getInstance().get("workspace", ""));
		}

		String res = dialog.open();

		// If file does not end with .csv, append it...
		if (res != null) {
			// The check is case-sensitive, so "data.CSV" becomes "data.CSV.csv".
			if (!res.endsWith(".csv")) {
				res += ".csv";
			}
		}

		if (res == null) {
			System.err.println("File not selected");
			return;
		}

		CSVEditorSaveDocumentRunnable saveDocumentRunnable = new CSVEditorSaveDocumentRunnable(csvEditor, new File(res),
				';', '"');
		ProgressMonitorDialog pmd = new ProgressMonitorDialog(csvEditor.getSite().getShell());
		// A failed or cancelled save returns before the editor's file, name and dirty state
		// change.
		try {
			pmd.run(true, true, saveDocumentRunnable);
		} catch (InvocationTargetException e1) {
			if (csvEditor.getDebug()) {
				e1.printStackTrace();
			}
			return;
		} catch (InterruptedException e) {
			return;
		}

		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			FileExplorerBasic fileExplorer = (FileExplorerBasic) viewPart;
			fileExplorer.updateInput();
		}

		csvEditor.setModified(false);

		// The old temporary file is only scheduled for deletion at JVM exit and the input stops
		// being temporary, so a later doSave writes straight to the new path.
		if (editorInput.isTemporary()) {
			editorInput.getInputFile().deleteOnExit();
			editorInput.setTemporary(false);
		}

		csvEditor.setCsvFile(new File(res));
		editorInput.setInputFile(new File(res));
		csvEditor.changePartName(FilenameUtils.getName(res));

	}

	/**
	 * An existing entry for csvPath is deleted and then added again, so each call replaces the
	 * stored association rather than adding a second one. Exceptions from add or delete give
	 * false, while those from the manager's constructor or lookup propagate.
	 */
	public boolean saveXmlAssociation(String csvPath, String fastaPath, int[] associationColumnIndices,
			String columnSeparator) throws ParserConfigurationException, SAXException, IOException {

		WorksheetXmlManager wxm = new WorksheetXmlManager();
		int worksheetIndex = wxm.getIndexForWorksheetFile(csvPath);

		if (worksheetIndex == -1) {
			try {
				wxm.addSite(csvPath, fastaPath, associationColumnIndices, columnSeparator);
				worksheetIndex = wxm.getIndexForWorksheetFile(csvPath);

			} catch (Exception e) {
				if (debug) {
					e.printStackTrace();
				}
				return false;
			}
		} else {
			// Delete the worksheet from the XML file and proceed to add it again
			try {
				wxm.deleteSite(csvPath);
				wxm.addSite(csvPath, fastaPath, associationColumnIndices, columnSeparator);
			} catch (Exception e) {
				if (debug) {
					e.printStackTrace();
				}
				return false;
			}
		}

		return true;

	}

	/**
	 * Renames every column whose header equals oldName exactly and returns how many changed, 0 if
	 * none; only header text changes, the model is left as it is.
	 */
	public int renameColumn(String oldName, String newName) {

		int renameCounter = 0;
		TableColumn[] tableColumns = csvEditor.getTable().getColumns();

		for (int i = 0; i < tableColumns.length; i++) {

			if (tableColumns[i].getText().equals(oldName)) {
				tableColumns[i].setText(newName);
				renameCounter++;
			}
		}

		return renameCounter;

	}

}
