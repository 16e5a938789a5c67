/*
 * Checks editing of a worksheet opened from a fresh temporary copy of SHEET or a variant. It
 * covers cell edits through the table's cell editor, check cells and header clicks, the Column and
 * Rows context menus with their dialogs, undo through CsvUndoAction, and saving. Model rows hold
 * the check cell, the row number and then the data cells, so the first data column is model index
 * 2, while column names leave out the first two. Most menu work is polled with waitFor rather than
 * asserted at once. Editors are closed after every test.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.csvEditor.CsvSaveAction;
import com.calvetro.csveditor.actions.csvEditor.CsvUndoAction;
import com.calvetro.csveditor.dialogs.csvEditor.CsvJoinColumnDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvRenameColumnDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSplitColumnDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSwitchColumnVisibilityDialog;
import com.calvetro.csveditor.editors.CSVEditor;

/**
 * Editing a worksheet: cells, row check boxes and the Select header, column check marks, the
 * "Column" and "Rows" context menus, Edit › Undo and File › Save.
 */
public class WorksheetEditTest {

	/**
	 * seq2 has an empty Category, which the join, the model rows and the saved quotes all show.
	 */
	static final String SHEET = "\"Name\";\"Category\";\"Score\"\n\"seq1\";\"A\";\"10\"\n\"seq2\";\"\";\"20\"\n\"seq3\";\"C\";\"30\"\n";

	@AfterEach
	public void close() throws Exception {
		closeEditors();
	}

	private static CSVEditor openSheet(String text) throws Exception {
		return open(write(Files.createTempDirectory("edit").toFile(), "sheet.csv", text));
	}

	/** Selects an entry of the table's context menu as a user would, without waiting for what it opens. */
	private static void contextMenu(CSVEditor editor, String... path) throws Exception {
		// Passes a supplier of the table's menu and the labels from the top entry down to the
		// sub-entry.
		menu(() -> editor.getTable().getMenu(), path);
	}

	/** Edits a cell through the table's cell editor. */
	private static void editCell(CSVEditor editor, int row, int column, String value) throws Exception {
		ui(() -> {
			// editElement opens the cell editor for the row object, at a table column index that
			// counts the check and number columns. Only the visible Text is the active editor, and
			// applyEditorValue commits it to the model.
			editor.getTableViewer().editElement(model(editor).get(row), column);
			for (Text text : find(editor.getTable(), Text.class))
				if (text.isVisible())
					text.setText(value);
			editor.getTableViewer().applyEditorValue();
		});
	}

	private static void clickHeader(CSVEditor editor, String name) throws Exception {
		ui(() -> {
			// The header's Selection event is what a click sends; on a data column it toggles the
			// column's check mark.
			TableColumn column = editor.getTable().getColumn(editor.getColumnIndexForName(name));
			column.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** The names of the data columns, of the checked ones only if asked (on the UI thread). */
	private static List<String> names(CSVEditor editor, boolean checkedOnly) {
		return editor.getEditorUtils2().getColumnNamesAsList(true, checkedOnly, false);
	}

	private static void undo(CSVEditor editor) throws Exception {
		ui(() -> new CsvUndoAction(editor).run());
	}

	@Test
	public void cellEditsAndChecksAreUndoneAndSaveWritesTheEditsAndComments() throws Exception {
		// A comment line before the header, which the save must write back first.
		CSVEditor editor = openSheet("#source=blast\n" + SHEET);
		// Column 3 is Category, after the check cell, the number and Name, so seq1's A becomes B.
		editCell(editor, 0, 3, "B");
		assertEquals("B", model(editor).get(0).get(3));
		assertTrue(editor.isDirty());
		// Row 2's check box, then the Select header checks all rows and unchecks them again
		ui(() -> editor.getTableViewer().editElement(model(editor).get(1), 0));
		// Editing row index 1's check cell toggled it to 1 without any typed value.
		assertEquals(List.of("0", "1", "0"), column(editor, 0));
		ui(() -> editor.getTable().getColumn(0).notifyListeners(SWT.Selection, new Event()));
		waitFor(() -> column(editor, 0).equals(List.of("1", "1", "1")));
		assertEquals(CSVEditor.CHECK_ENABLED, ui(() -> editor.getTable().getColumn(0).getImage()));
		ui(() -> editor.getTable().getColumn(0).notifyListeners(SWT.Selection, new Event()));
		waitFor(() -> column(editor, 0).equals(List.of("0", "0", "0")));
		// A data column's header click toggles its check mark
		clickHeader(editor, "Score");
		assertEquals(List.of("Score"), ui(() -> editor.getEditorUtils2().getColumnNamesAsList(true, true, true)));

		// Two undos reach back to the cell edit: the first leaves every check cell at 0, and the
		// second restores seq1's A.
		undo(editor);
		assertEquals(List.of("0", "0", "0"), column(editor, 0));
		undo(editor);
		assertEquals("A", model(editor).get(0).get(3));

		// seq3's Score goes from 30 to 35. The file keeps the comment line and the empty quoted
		// Category, and saving clears the dirty flag.
		editCell(editor, 2, 4, "35");
		ui(() -> new CsvSaveAction(editor).run());
		assertEquals("#source=blast\n\"Name\";\"Category\";\"Score\"\n\"seq1\";\"A\";\"10\"\n\"seq2\";\"\";\"20\"\n"
				+ "\"seq3\";\"C\";\"35\"\n", read(editor.getCsvFile()));
		assertFalse(editor.isDirty());
	}

	@Test
	public void columnsAreAddedDeletedRenamedAndUndone() throws Exception {
		CSVEditor editor = openSheet(SHEET);
		// Kept to check that renaming leaves the window title unchanged.
		String windowTitle = ui(() -> editor.getSite().getWorkbenchWindow().getShell().getText());

		contextMenu(editor, "Column", "Add new column");
		Shell input = shell("Add new column");
		ui(() -> find(input, Text.class).get(0).setText("Note"));
		press(input, "OK");
		// The rows are filled in order, the last one last
		waitFor(() -> model(editor).get(2).size() == 6);
		assertEquals(List.of("", "", ""), column(editor, 5));
		assertEquals(List.of("Name", "Category", "Score", "Note"), columns(editor));
		// Six cells: check 0, number 1, the three data cells and the new empty one.
		assertEquals(List.of("0", "1", "seq1", "A", "10", ""), model(editor).get(0));
		editCell(editor, 1, 5, "checked");
		assertEquals("checked", model(editor).get(1).get(5));
		// The first undo takes back the cell edit and the second the added column, leaving five
		// cells a row.
		undo(editor);
		undo(editor);
		assertEquals(List.of("Name", "Category", "Score"), columns(editor));
		assertEquals(5, model(editor).get(1).size());

		// Marking Category selects it for the delete. The save then writes the two remaining
		// columns with no comment line.
		clickHeader(editor, "Category");
		contextMenu(editor, "Column", "Delete selected columns");
		waitFor(() -> !names(editor, false).contains("Category"));
		// The Select header still checks all rows and shows it
		ui(() -> editor.getTable().getColumn(0).notifyListeners(SWT.Selection, new Event()));
		waitFor(() -> column(editor, 0).equals(List.of("1", "1", "1")));
		assertEquals(CSVEditor.CHECK_ENABLED, ui(() -> editor.getTable().getColumn(0).getImage()));
		ui(() -> new CsvSaveAction(editor).run());
		assertEquals("\"Name\";\"Score\"\n\"seq1\";\"10\"\n\"seq2\";\"20\"\n\"seq3\";\"30\"\n", read(editor.getCsvFile()));

		clickHeader(editor, "Score");
		contextMenu(editor, "Column", "Rename selected columns");
		// With only Score marked the dialog lists one record. Its private setNewName is called by
		// reflection in place of typing.
		CsvRenameColumnDialog rename = dialog(CsvRenameColumnDialog.class);
		ui(() -> {
			Object record = ((List<?>) field(rename, "listRecords")).get(0);
			java.lang.reflect.Method setNewName = record.getClass().getDeclaredMethod("setNewName", String.class);
			setNewName.setAccessible(true);
			setNewName.invoke(record, "Points");
		});
		press(rename.getShell(), "OK");
		waitFor(() -> names(editor, false).equals(List.of("Name", "Points")));
		assertEquals(windowTitle, ui(() -> editor.getSite().getWorkbenchWindow().getShell().getText()));

		// two columns given one new name (Points is still selected): the dialog refuses it and renames neither
		clickHeader(editor, "Name");
		// Name is now marked besides Points, so both records below are renamed to Tag.
		assertEquals(List.of("Name", "Points"), ui(() -> names(editor, true)));
		contextMenu(editor, "Column", "Rename selected columns");
		CsvRenameColumnDialog twice = dialog(CsvRenameColumnDialog.class);
		ui(() -> {
			for (Object record : (List<?>) field(twice, "listRecords")) {
				java.lang.reflect.Method setNewName = record.getClass().getDeclaredMethod("setNewName", String.class);
				setNewName.setAccessible(true);
				setNewName.invoke(record, "Tag");
			}
		});
		press(twice.getShell(), "OK");
		waitFor(() -> "Name 'Tag' already exists".equals(twice.getErrorMessage()));
		// The refused dialog stays open and is closed directly, leaving both names as they were.
		ui(() -> twice.getShell().close());
		assertEquals(List.of("Name", "Points"), ui(() -> names(editor, false)));
	}

	@Test
	public void checkMarksVisibilityAndWidthsOfColumns() throws Exception {
		CSVEditor editor = openSheet(SHEET);
		contextMenu(editor, "Column", "Select all columns");
		waitFor(() -> names(editor, false).equals(names(editor, true)));
		contextMenu(editor, "Column", "Deselect all columns");
		waitFor(() -> names(editor, true).isEmpty());

		// Fit to content on a column whose number is above the row count
		clickHeader(editor, "Score");
		// Score is table column 4 while the sheet has three rows; the wait ends once its width
		// differs from 100.
		contextMenu(editor, "Column", "Fit to content");
		waitFor(() -> editor.getTable().getColumn(4).getWidth() != 100);

		contextMenu(editor, "Column", "Show/hide columns...");
		CsvSwitchColumnVisibilityDialog visibility = dialog(CsvSwitchColumnVisibilityDialog.class);
		ui(() -> {
			// Every entry but Category stays checked. Category, table column 3, is hidden with
			// width 0, and the undo gives it a width again.
			for (org.eclipse.swt.widgets.TableItem item : find(visibility.getShell(), Table.class).get(0).getItems())
				item.setChecked(!item.getText().equals("Category"));
		});
		press(visibility.getShell(), "OK");
		waitFor(() -> editor.getTable().getColumn(3).getWidth() == 0);
		assertEquals(List.of("Name", "Score"), ui(() -> editor.getEditorUtils2().getColumnNamesAsList(true, false, true)));
		undo(editor);
		assertTrue(ui(() -> editor.getTable().getColumn(3).getWidth()) > 0);
	}

	@Test
	public void columnsAreJoinedSplitAndUndone() throws Exception {
		CSVEditor editor = openSheet(SHEET);
		// Name and Category are joined into Label with separator |. seq2's empty Category adds no
		// separator, giving just seq2.
		clickHeader(editor, "Name");
		clickHeader(editor, "Category");
		contextMenu(editor, "Column", "Join selected columns");
		CsvJoinColumnDialog join = dialog(CsvJoinColumnDialog.class);
		ui(() -> {
			((Text) field(join, "textName")).setText("Label");
			((Combo) field(join, "comboSeparator")).setText("|");
		});
		pressToClose(join.getShell(), "OK");
		assertEquals(List.of("Label", "Score"), columns(editor));
		assertEquals(List.of("seq1|A", "seq2", "seq3|C"), column(editor, 2));
		undo(editor);
		assertEquals(List.of("Name", "Category", "Score"), columns(editor));
		assertEquals(List.of("seq1", "seq2", "seq3"), column(editor, 2));
		assertEquals(List.of("A", "", "C"), column(editor, 3));
		// Closed before the split, which uses a second sheet of its own.
		closeEditors();

		// Split on a regex metacharacter puts the parts in new columns after it; the next column keeps its cells, an empty cell stays empty
		CSVEditor pairs = openSheet("\"Pair\";\"Score\"\n\"a?b\";\"1\"\n\"\";\"3\"\n\"c?d\";\"2\"\n");
		clickHeader(pairs, "Pair");
		contextMenu(pairs, "Column", "Split selected columns");
		CsvSplitColumnDialog split = dialog(CsvSplitColumnDialog.class);
		ui(() -> {
			// Selecting in code sends no Selection event, so it is sent by hand.
			Combo fields = field(split, "comboFields");
			fields.select(fields.indexOf("Pair"));
			fields.notifyListeners(SWT.Selection, new Event());
			((Text) field(split, "textSeparator")).setText("?");
		});
		pressToClose(split.getShell(), "OK");
		// Pair keeps the first part and the new Pair_#1 the second; Score, at model index 4, keeps
		// 1, 3 and 2.
		assertEquals(List.of("Pair", "Pair_#1", "Score"), columns(pairs));
		assertEquals(List.of(List.of("0", "1", "a", "b", "1"), List.of("0", "2", "", "", "3"), List.of("0", "3", "c", "d", "2")), model(pairs));
		undo(pairs);
		assertEquals(List.of("Pair", "Score"), columns(pairs));
		assertEquals(List.of("a?b", "", "c?d"), column(pairs, 2));
		assertEquals(List.of("1", "3", "2"), column(pairs, 4));
	}

	@Test
	public void rowsAreCheckedCopiedCutPastedAddedAndUndone() throws Exception {
		CSVEditor editor = openSheet(SHEET);
		// Checking rows 0 and 2 gives 1, 0, 1; unchecking row 0 alone then gives 0, 0, 1.
		ui(() -> editor.getTable().setSelection(new int[] { 0, 2 }));
		contextMenu(editor, "Rows", "Check selected rows");
		waitFor(() -> column(editor, 0).equals(List.of("1", "0", "1")));
		ui(() -> editor.getTable().setSelection(0));
		contextMenu(editor, "Rows", "Uncheck selected rows");
		waitFor(() -> column(editor, 0).equals(List.of("0", "0", "1")));

		// Copy seq3, paste it after the selected first row: the rows are renumbered and all unchecked
		set(editor, "copyRows", null);
		// copyRows was just cleared, so the wait sees this copy's result: one entry for the one
		// checked row, seq3.
		contextMenu(editor, "Rows", "Copy checked rows");
		waitFor(() -> {
			Object[] copied = field(editor, "copyRows");
			return copied != null && copied.length == 1;
		});
		// Row 0 is still selected, so seq3 goes in after seq1, giving seq1, seq3, seq2, seq3
		// numbered 1 to 4.
		contextMenu(editor, "Rows", "Paste rows");
		waitFor(() -> column(editor, 1).equals(List.of("1", "2", "3", "4")));
		assertEquals(List.of("seq1", "seq3", "seq2", "seq3"), column(editor, 2));
		assertEquals(List.of("0", "0", "0", "0"), column(editor, 0));

		// Cut the checked second row
		ui(() -> editor.getTableViewer().editElement(model(editor).get(1), 0));
		// The edit above checked the pasted seq3 at index 1, and cutting it leaves three rows
		// numbered 1 to 3.
		contextMenu(editor, "Rows", "Cut checked rows");
		waitFor(() -> column(editor, 1).equals(List.of("1", "2", "3")));
		assertEquals(List.of("seq1", "seq2", "seq3"), column(editor, 2));

		// Two empty, unchecked rows after the selected first row, then undone
		ui(() -> editor.getTable().setSelection(0));
		contextMenu(editor, "Rows", "Add rows");
		Shell input = shell("Insert rows");
		ui(() -> find(input, Text.class).get(0).setText("2"));
		press(input, "OK");
		// Two rows after row 0 make five rows. The first new row is number 2 with empty cells, and
		// no row is checked.
		waitFor(() -> model(editor).size() == 5);
		assertEquals(List.of("0", "2", "", "", ""), model(editor).get(1));
		assertEquals(List.of(), ui(() -> editor.getCheckedRowIndices(true, false)));
		// One undo removes both added rows.
		undo(editor);
		assertEquals(List.of("seq1", "seq2", "seq3"), column(editor, 2));
	}
}
