/*
 * Drives the CSV editor's search-and-replace, sort and score-filter actions through their dialogs,
 * then checks the worksheet model, the table and the written files. Each test writes a worksheet
 * into a fresh temporary folder and opens it. It then starts an action with later, fetches the
 * dialog the action opens by its class, sets widgets or private fields on the UI thread with ui,
 * and presses a button by its label. Results are read back from messages or from model rows. Index
 * 1 of a model row holds the row number and index 2 onward the data columns, so column 2 is Name
 * and column 3 the second header.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.csvEditor.CsvScoreFilteringAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSearchAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSortAction;
import com.calvetro.csveditor.actions.csvEditor.CsvUndoAction;
import com.calvetro.csveditor.dialogs.csvEditor.CsvScoreFilteringDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSearchDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSortDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

/**
 * Edit › Search and replace, Sorting/Filtering › Sort and Filter best isoform or hit, from the
 * editor's menu actions.
 */
public class SearchSortFilterTest {

	/**
	 * Runs after every test, so the editors a test opened are closed before the next test opens
	 * its own.
	 */
	@AfterEach
	public void close() throws Exception {
		closeEditors();
	}

	@Test
	public void searchCountsMatchesAndReplaceAllIsUndone() throws Exception {
		File folder = Files.createTempDirectory("search").toFile();
		// Rows seq1 and seq3 hold kinase in different cases and seq2 holds none, which the counts
		// of 2 below depend on.
		CSVEditor editor = open(write(folder, "search.csv", "\"Name\";\"Description\"\n\"seq1\";\"Protein kinase\"\n"
				+ "\"seq2\";\"transporter\"\n\"seq3\";\"KINASE domain\"\n"));
		// The action opens a dialog, so it is started through later and the dialog is then fetched
		// by its class.
		later(() -> new CsvSearchAction(editor).run());
		Shell shell = dialog(CsvSearchDialog.class).getShell();
		messages.clear();
		// The first text field and combo belong to the search part; the combo's index 1 choice is
		// what lets "kinase" also match "KINASE domain".
		ui(() -> {
			find(shell, Text.class).get(0).setText("kinase");
			find(shell, Combo.class).get(0).select(1);
		});
		press(shell, "Count");
		waitFor(() -> messages.contains("Search and count: 2 matches found."));
		// Counting also selects the matching table rows: indices 0 and 2 are seq1 and seq3.
		assertArrayEquals(new int[] { 0, 2 }, ui(() -> editor.getTable().getSelectionIndices()));
		// a bad pattern is reported again on a second click, not taken for the last search
		ui(() -> find(shell, Text.class).get(0).setText("kin("));
		press(shell, "Regular expression");
		// Messages are cleared before each round, so the second wait only passes on a fresh
		// report.
		for (int click = 0; click < 2; click++) {
			messages.clear();
			press(shell, "Count");
			waitFor(() -> messages.contains("Search: Invalid search term"));
		}
		// A second press toggles Regular expression off again, so the replace below works on plain
		// text.
		press(shell, "Regular expression");

		// Text fields 1 and 2 and combo 1 belong to the replace part: "kinase" is replaced with
		// "PK" under the same index 1 choice, so seq1 and seq3 change and seq2 does not.
		ui(() -> {
			find(shell, Text.class).get(1).setText("kinase");
			find(shell, Text.class).get(2).setText("PK");
			find(shell, Combo.class).get(1).select(1);
		});
		press(shell, "Replace all");
		waitFor(() -> messages.contains("Replace all: 2 rows affected"));
		// Only the matched substring is replaced, whatever its case: "KINASE domain" becomes "PK
		// domain".
		assertEquals(Arrays.asList("Protein PK", "transporter", "PK domain"), column(editor, 3));
		ui(() -> shell.close());

		// Undo runs after the dialog is closed; the wait polls the model until the first row's
		// description is back, then the whole column is compared.
		later(() -> new CsvUndoAction(editor).run());
		waitFor(() -> "Protein kinase".equals(model(editor).get(0).get(3)));
		assertEquals(Arrays.asList("Protein kinase", "transporter", "KINASE domain"), column(editor, 3));
	}

	@Test
	public void numericSortDescendsWithRowColorsAndUndoRestoresTheModel() throws Exception {
		File folder = Files.createTempDirectory("sort").toFile();
		// The e-value cells mix a plain exponent, one with no leading digits, a decimal comma and
		// an empty cell.
		CSVEditor editor = open(write(folder, "sort.csv", "\"Name\";\"e-value\"\n\"seq1\";\"1e-5\"\n\"seq2\";\"e-150\"\n"
				+ "\"seq3\";\"0,01\"\n\"seq4\";\"\"\n"));
		RGB red = new RGB(255, 0, 0);
		// Row 1 (seq2) is painted red before sorting, so the test can see whether the colour moves
		// with its row.
		ui(() -> editor.getTable().getItem(1).setBackground(new org.eclipse.swt.graphics.Color(editor.getTable().getDisplay(), red)));
		later(() -> new CsvSortAction(editor).run());
		CsvSortDialog dialog = dialog(CsvSortDialog.class);
		ui(() -> {
			Combo column = field(dialog, "comboColumn");
			column.select(column.indexOf("e-value"));
			// Combo.select sends no Selection event in SWT, so the listener is notified by hand;
			// it sets the detected type, which must be Numeric here.
			column.notifyListeners(SWT.Selection, new Event());
			assertEquals("Numeric", ((Combo) field(dialog, "comboType")).getText());
			((Button) field(dialog, "buttonAscending")).setSelection(false);
			((Button) field(dialog, "buttonDescending")).setSelection(true);
		});
		// OK closes the dialog here. In descending order 0,01, read with a decimal comma, ranks
		// above 1e-5, which ranks above e-150.
		pressToClose(dialog.getShell(), "OK");
		// Empty cells stay last in either direction.
		assertEquals(Arrays.asList("seq3", "seq1", "seq2", "seq4"), column(editor, 2));
		// The row-number column is rewritten 1 to 4 in the new order instead of travelling with
		// its rows.
		assertEquals(Arrays.asList("1", "2", "3", "4"), column(editor, 1));
		// seq2 ends at index 2, and its red background went with it.
		assertEquals(red, ui(() -> editor.getTable().getItem(2).getBackground().getRGB()));

		later(() -> new CsvUndoAction(editor).run());
		waitFor(() -> "seq1".equals(model(editor).get(0).get(2)));
		assertEquals(Arrays.asList("seq1", "seq2", "seq3", "seq4"), column(editor, 2));
	}

	@Test
	public void numericSortOfTextIsRefusedWithAMessage() throws Exception {
		File folder = Files.createTempDirectory("sort").toFile();
		// seq2's score "n/a" is not a number, so forcing the type at combo index 1 must be
		// refused.
		CSVEditor editor = open(write(folder, "sort.csv", "\"Name\";\"Score\"\n\"seq1\";\"10\"\n\"seq2\";\"n/a\"\n"));
		messages.clear();
		later(() -> new CsvSortAction(editor).run());
		CsvSortDialog dialog = dialog(CsvSortDialog.class);
		ui(() -> {
			Combo column = field(dialog, "comboColumn");
			column.select(column.indexOf("Score"));
			column.notifyListeners(SWT.Selection, new Event());
			((Combo) field(dialog, "comboType")).select(1);
		});
		// This uses press, not pressToClose: the refusal is reported through messages and the rows
		// keep their file order.
		press(dialog.getShell(), "OK");
		waitFor(() -> messages.contains("Sort worksheet: Alphanumeric data must be sorted as text data"));
		assertEquals(Arrays.asList("seq1", "seq2"), column(editor, 2));
	}

	@Test
	public void bestIsoformFilterKeepsTheBestScoredRowPerIdentifierAndLeavesTheModel() throws Exception {
		File folder = Files.createTempDirectory("isoform").toFile();
		// gene1 has two hits: hitA has the higher Hsp/Query (50) and hitB the lower e-value. gene2
		// has one hit.
		CSVEditor editor = open(write(folder, "isoforms.csv", "\"Name\";\"Hit\";\"e-value\";\"Hsp/Query\"\n"
				+ "\"gene1\";\"hitA\";\"1e-10\";\"50\"\n\"gene1\";\"hitB\";\"1e-20\";\"40\"\n\"gene2\";\"hitC\";\"1e-5\";\"90\"\n"));
		// The output file is shown in the explorer, which the user has open.
		menu("Directory", "Show");
		waitFor(() -> WorkspaceUtils.findView(FileExplorerBasic.ID) != null);
		// The filter action starts only after the explorer view has been found open.
		later(() -> new CsvScoreFilteringAction(editor).run());
		CsvScoreFilteringDialog dialog = dialog(CsvScoreFilteringDialog.class);
		// Only the HSP query factor is used: the e-value column, though detected, must not count.
		ui(() -> ((Button) field(dialog, "buttonCheckUseHSPQuery")).setSelection(true));
		// Scores are Hsp/Query divided by 100 (50 gives 0.5, 90 gives 0.9), so gene1 keeps hitA,
		// and hitB, better only by e-value, is dropped.
		pressToClose(dialog.getShell(), "OK");

		// The result is written beside the input, as the input's name with .scored before the
		// extension.
		List<String> lines = Files.readAllLines(new File(folder, "isoforms.scored.csv").toPath());
		assertTrue(lines.contains("#isoformColumns=0,"), lines.toString());
		assertTrue(lines.contains("Name;Hit;e-value;Hsp/Query;Post-processing score"), lines.toString());
		assertTrue(lines.contains("gene1;hitA;1e-10;50;0.5"), lines.toString());
		assertTrue(lines.contains("gene2;hitC;1e-5;90;0.9"), lines.toString());
		// The exact line count rules out an extra data row such as hitB. The model's 6 columns are
		// the two leading columns plus the 4 data columns.
		assertEquals(7, lines.size(), lines.toString());
		// The score is not added to the worksheet's own rows.
		assertEquals(6, ui(() -> model(editor).get(0).size()));

		// Without a Score column, the region filter keeps the best computed score of each overlap.
		CSVEditor regions = open(write(folder, "regions.csv", "\"Name\";\"Hsp/Query\";\"Hit from\";\"Hit to\"\n"
				+ "\"gene1\";\"50\";\"1\";\"10\"\n\"gene1\";\"90\";\"5\";\"20\"\n\"gene1\";\"70\";\"40\";\"50\"\n"));
		later(() -> new CsvScoreFilteringAction(regions).run());
		CsvScoreFilteringDialog overlap = dialog(CsvScoreFilteringDialog.class);
		// Positions 1-10 and 5-20 overlap, so only the row scored 90 of those two survives; 40-50
		// overlaps nothing and is kept with 0.7.
		ui(() -> {
			((Button) field(overlap, "buttonCheckUseHSPQuery")).setSelection(true);
			((Button) field(overlap, "buttonCheckUsePositions")).setSelection(true);
		});
		pressToClose(overlap.getShell(), "OK");
		lines = Files.readAllLines(new File(folder, "regions.scored.csv").toPath());
		// Only the last two lines are compared, because the scored file has other lines before its
		// data rows.
		assertEquals(Arrays.asList("gene1;90;5;20;0.9", "gene1;70;40;50;0.7"), lines.subList(lines.size() - 2, lines.size()));
	}
}
