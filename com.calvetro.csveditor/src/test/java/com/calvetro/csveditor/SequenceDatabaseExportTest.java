/*
 * Links a FASTA file to a worksheet and checks what the export actions write from it. They write a
 * worksheet and FASTA pair from the checked rows and columns, and one worksheet and FASTA per
 * category value. Private helpers each drive one dialog, setting its widgets through private field
 * names on the UI thread. link also sets the database path field directly, and check marks rows
 * and column headers. Sequences come only through the link, and the last test shows that after
 * unlinking no FASTA file is written.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.csvEditor.CsvAssociateDatabaseAction;
import com.calvetro.csveditor.actions.csvEditor.CsvExportAction;
import com.calvetro.csveditor.actions.csvEditor.CsvExportCategoriesAction;
import com.calvetro.csveditor.actions.csvEditor.CsvUnassociateDatabaseAction;
import com.calvetro.csveditor.csvEditor.dialogs.CsvAssociateSequenceDatabaseComposite;
import com.calvetro.csveditor.csvEditor.dialogs.CsvAssociateSequenceDatabaseDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvExportCategoriesDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvExportDialog;
import com.calvetro.csveditor.editors.CSVEditor;

/**
 * Associate database › Link / Unlink sequence database, File › Export › Export worksheet and FASTA
 * and Export categories and clusters, from the editor's menu actions.
 */
public class SequenceDatabaseExportTest {

	/** seq1 on two lines, seq3, and a record no row names. */
	private static final String FASTA = ">seq1\nACGT\nAC\n>seq3\nGGGG\n>other\nTTTT\n";

	/**
	 * Runs after every test, so each test starts with no editor open.
	 */
	@AfterEach
	public void close() throws Exception {
		closeEditors();
	}

	/**
	 * Links the FASTA file through the Link dialog, keyed by the given data columns joined by the
	 * separator, with the CSV (0) or the FASTA (1) file as reference.
	 */
	private void link(CSVEditor editor, File fasta, int[] columns, String separator, int reference) throws Exception {
		later(() -> new CsvAssociateDatabaseAction(editor).run());
		CsvAssociateSequenceDatabaseDialog dialog = dialog(CsvAssociateSequenceDatabaseDialog.class);
		ui(() -> {
			CsvAssociateSequenceDatabaseComposite composite = field(dialog, "composite");
			org.eclipse.swt.widgets.List list = field(composite, "comboWorksheet");
			// The key columns are selected in the list together, and the Selection event is sent
			// by hand, since select alone sends none.
			list.select(columns);
			list.notifyListeners(SWT.Selection, new Event());
			((Text) field(composite, "textSeparator")).setText(separator);
			// The file comes from the system file dialog; the composite keeps the chosen path.
			set(composite, "databaseFile", fasta.getPath());
			((Button) field(composite, "buttonReferenceCsv")).setSelection(reference == 0);
			((Button) field(composite, "buttonReferenceFasta")).setSelection(reference == 1);
		});
		pressToClose(dialog.getShell(), "OK");
	}

	/** Checks the given rows and the columns with the given names, as the user does by clicking. */
	private void check(CSVEditor editor, int[] rows, String... columns) throws Exception {
		ui(() -> {
			// Selecting the rows and then checking the selection marks them; each named column
			// header then gets a Selection event.
			editor.getTable().setSelection(rows);
			editor.checkSelectedRows(true, false, false);
			for (TableColumn column : editor.getTable().getColumns())
				if (List.of(columns).contains(column.getText()))
					column.notifyListeners(SWT.Selection, new Event());
		});
	}

	/**
	 * Runs Export worksheet and FASTA into the folder in the given mode (0 both, 1 worksheet, 2
	 * sequences), trimming the sequences to the columns named by trim (start, end) if given.
	 */
	private void export(CSVEditor editor, File folder, int mode, String... trim) throws Exception {
		later(() -> new CsvExportAction(editor).run());
		CsvExportDialog dialog = dialog(CsvExportDialog.class);
		ui(() -> {
			((Text) field(dialog, "textFile")).setText(folder.getPath());
			((Text) field(dialog, "textName")).setText("out");
			((Combo) field(dialog, "comboOptions")).select(mode);
			// Trimming is turned on only when both a start and an end column are named.
			if (trim.length == 2) {
				((Button) field(dialog, "buttonTrim")).setSelection(true);
				Combo start = field(dialog, "comboStart"), end = field(dialog, "comboEnd");
				start.select(start.indexOf(trim[0]));
				end.select(end.indexOf(trim[1]));
			}
		});
		pressToClose(dialog.getShell(), "OK");
	}

	/** Runs Export categories and clusters by the category column into the folder. */
	private void exportCategories(CSVEditor editor, File folder) throws Exception {
		later(() -> new CsvExportCategoriesAction(editor).run());
		CsvExportCategoriesDialog dialog = dialog(CsvExportCategoriesDialog.class);
		ui(() -> {
			Combo category = field(dialog, "comboCategory");
			category.select(category.indexOf("Category"));
			((Text) field(dialog, "textFolder")).setText(folder.getPath());
		});
		pressToClose(dialog.getShell(), "OK");
	}

	@Test
	public void linkedRowsExportToWorksheetAndFasta() throws Exception {
		File folder = Files.createTempDirectory("export").toFile();
		CSVEditor editor = open(write(folder, "hits.csv", MASTER));
		messages.clear();
		// The key is data column 0 (Name), with the CSV as reference. Of the FASTA records seq1
		// and seq3 match worksheet rows and "other" matches none, which gives 2.
		link(editor, write(folder, "db.fasta", FASTA), new int[] { 0 }, "", 0);
		assertTrue(messages.contains("Link sequence database: 2 matching sequences."), messages.toString());
		assertEquals(new File(folder, "db.fasta"), editor.getAssociationFile());

		// Rows 0 and 1 (seq1, seq2) and the Name and Score columns are checked.
		check(editor, new int[] { 0, 1 }, "Name", "Score");
		File out = new File(folder, "out");
		out.mkdir();
		// Mode 0 writes both out.csv and out.fasta into the out folder; each written worksheet
		// line ends with a trailing ';'.
		export(editor, out, 0);
		// Checked rows and checked columns; only seq1 of those rows is in the database.
		assertEquals("\"Name\";\"Score\";\n\"seq1\";\"10\";\n\"seq2\";\"20\";\n", read(new File(out, "out.csv")));
		// The FASTA header joins the checked values with '|', and the record keeps its two
		// sequence lines as in the database. seq2 has no record and is left out.
		assertEquals(">seq1|10\nACGT\nAC\n", read(new File(out, "out.fasta")));
	}

	@Test
	public void fastaReferenceKeepsOnlyRowsFoundInTheDatabase() throws Exception {
		File folder = Files.createTempDirectory("export").toFile();
		CSVEditor editor = open(write(folder, "hits.csv", MASTER));
		// Reference 1 (the FASTA file) makes rows without a database record drop out of the
		// worksheet too, so seq2 is not written.
		link(editor, write(folder, "db.fasta", FASTA), new int[] { 0 }, "", 1);
		check(editor, new int[] { 0, 1 }, "Name");
		export(editor, folder, 0);
		assertEquals("\"Name\";\n\"seq1\";\n", read(new File(folder, "out.csv")));
	}

	@Test
	public void keyOfSeveralColumnsJoinsThemAndTrimmingKeepsTheRangeInclusive() throws Exception {
		File folder = Files.createTempDirectory("export").toFile();
		CSVEditor editor = open(write(folder, "hits.csv", "\"Contig\";\"Part\";\"From\";\"To\"\n\"c1\";\"a\";\"1\";\"2\"\n\"c1\";\"b\";\"2\";\"4\"\n"));
		// Columns 0 and 1 joined with '_' give the keys c1_a and c1_b, which match both records
		// whatever their order in the file.
		link(editor, write(folder, "db.fasta", ">c1_b\nACGTAC\n>c1_a\nCCCC\n"), new int[] { 0, 1 }, "_", 0);
		check(editor, new int[] { 1 }, "Part");
		// Mode 2 writes only the FASTA. Row 1 is c1_b with From 2 and To 4. Counting from 1 and
		// including both ends, positions 2 to 4 of ACGTAC are CGT, and the header is the checked
		// Part value b.
		export(editor, folder, 2, "From", "To");
		assertEquals(">b\nCGT\n", read(new File(folder, "out.fasta")));
	}

	@Test
	public void categoriesExportOneWorksheetAndFastaPerValue() throws Exception {
		File folder = Files.createTempDirectory("categories").toFile();
		CSVEditor editor = open(write(folder, "hits.csv", MASTER));
		link(editor, write(folder, "db.fasta", FASTA), new int[] { 0 }, "", 0);
		// Rows 0 to 2 are checked; the assertions show seq1 and seq3 in category A and seq2 in B.
		check(editor, new int[] { 0, 1, 2 }, "Name", "Score");
		File out = new File(folder, "out");
		out.mkdir();
		exportCategories(editor, out);
		// The Category column leads each file even though it was not checked.
		assertEquals("\"Category\";\"Name\";\"Score\"\n\"A\";\"seq1\";\"10\"\n\"A\";\"seq3\";\"30\"\n", read(new File(out, "A.csv")));
		assertEquals("\"Category\";\"Name\";\"Score\"\n\"B\";\"seq2\";\"20\"\n", read(new File(out, "B.csv")));
		assertEquals(">seq1\nACGT\nAC\n>seq3\nGGGG\n", read(new File(out, "A.fasta")));
		// seq2 has no database record, so B.fasta exists but is empty.
		assertEquals("", read(new File(out, "B.fasta")));
		// The log's first line counts the worksheets written, one per category.
		assertTrue(read(new File(out, "log.txt")).startsWith("Files exported: 2"), read(new File(out, "log.txt")));
	}

	@Test
	public void afterUnlinkCategoriesExportWithoutSequences() throws Exception {
		File folder = Files.createTempDirectory("categories").toFile();
		CSVEditor editor = open(write(folder, "hits.csv", MASTER));
		link(editor, write(folder, "db.fasta", FASTA), new int[] { 0 }, "", 0);
		// The action runs inside ui without later, and the association is cleared by the time ui
		// returns.
		ui(() -> new CsvUnassociateDatabaseAction(editor).run());
		assertNull(editor.getAssociationFile());
		// Only row 1 (seq2, category B) and the Score column are checked.
		check(editor, new int[] { 1 }, "Score");
		File out = new File(folder, "out");
		out.mkdir();
		exportCategories(editor, out);
		assertEquals("\"Category\";\"Score\"\n\"B\";\"20\"\n", read(new File(out, "B.csv")));
		// With no linked database, no FASTA file is written for the category.
		assertFalse(new File(out, "B.fasta").exists());
	}
}
