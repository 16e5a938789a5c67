/*
 * Drives the Append worksheet and Combine worksheet actions end to end on a worksheet written from
 * MASTER into a fresh temp folder. Each test writes its input files, starts the action through
 * later() so the test thread is not held while the modal dialog is open, and finds that dialog
 * with dialog(). It then fills the dialog's private widgets by field name on the UI thread,
 * presses a button and reads the file written beside the master. Every editor is closed after each
 * test, so each test opens its own master.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.viewers.TableViewer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.csvEditor.CsvAppendWorksheetAction;
import com.calvetro.csveditor.actions.csvEditor.CsvCombineWorksheetAction;
import com.calvetro.csveditor.dialogs.csvEditor.CsvAppendWorksheetDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvCombineDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.MultiFileInput;

/**
 * File › Import › Append worksheet and Combine worksheet, from the editor's menu actions.
 */
public class AppendCombineWorksheetTest {

	/**
	 * Closing every editor here stops one test's master worksheet from staying open into the next
	 * test.
	 */
	@AfterEach
	public void close() throws Exception {
		closeEditors();
	}

	/** Opens the append dialog on the worksheet, with the folder of append files and the output folder. */
	private Shell append(File folder, File appendFolder, File output) throws Exception {
		CSVEditor editor = open(write(folder, "master.csv", MASTER));
		later(() -> new CsvAppendWorksheetAction(editor).run());
		CsvAppendWorksheetDialog dialog = dialog(CsvAppendWorksheetDialog.class);
		ui(() -> {
			MultiFileInput input = field(dialog, "multiFileInput");
			input.getInputControl().setText(appendFolder.getPath());
			// The MultiFileInput's input control takes the folder of files to append, and the
			// second Text found under it is filled as the output folder.
			find(input, Text.class).get(1).setText(output.getPath());
		});
		// The helper returns the shell instead of pressing OK, so each test chooses which buttons
		// to press and whether the dialog must close.
		return dialog.getShell();
	}

	@Test
	public void appendWritesTheMasterThenEachAppendFileWithoutItsHeader() throws Exception {
		File folder = Files.createTempDirectory("append").toFile();
		File more = new File(folder, "more");
		// Written as Export worksheet writes it: every cell followed by the separator.
		write(more, "part.csv", "\"Name\";\"Category\";\"Score\";\n\"seq4\";\"C\";\"40\";\n");
		// The files to append come from the subfolder "more" and the output goes to the master's
		// own folder, so master_append.csv lands beside master.csv.
		Shell shell = append(folder, more, folder);
		pressToClose(shell, "OK");
		// The result is MASTER followed only by the data row of part.csv. Its header line is not
		// copied, and the trailing separator after the last cell is gone.
		assertEquals(MASTER + "\"seq4\";\"C\";\"40\"\n", read(new File(folder, "master_append.csv")));
	}

	@Test
	public void appendStopsWhenTheHeadersDoNotMatch() throws Exception {
		File folder = Files.createTempDirectory("append").toFile();
		File more = new File(folder, "more");
		// "Class" in place of "Category" makes this header differ from the master's, which is the
		// error case.
		write(more, "part.csv", "\"Name\";\"Class\";\"Score\"\n\"seq4\";\"C\";\"40\"\n");
		// Clearing messages first means the wait below can only match a message raised by this
		// run.
		messages.clear();
		Shell shell = append(folder, more, folder);
		// press, not pressToClose, because the dialog stays open while the error question is
		// asked.
		press(shell, "OK");
		waitFor(() -> messages.contains("Append worksheet: Errors were found. Continue?"));
		// No output file may exist while the question is still unanswered.
		assertFalse(new File(folder, "master_append.csv").exists());
		// Cancel answers the question and closes the dialog, so closeEditors() can run after the
		// test.
		pressToClose(shell, "Cancel");
	}

	@Test
	public void combineAddsTheRelatedColumnsOfTheRowWithTheSameKey() throws Exception {
		File folder = Files.createTempDirectory("combine").toFile();
		File related = new File(folder, "related");
		// seq2 has no related row; seq3 has two, the last one is kept. The key column is not added.
		write(related, "rel.csv", "\"Id\";\"Desc\"\n\"seq1\";\"kinase\"\n\"seq3\";\"old\"\n\"seq3\";\"transporter\"\n");
		CSVEditor editor = open(write(folder, "master.csv", MASTER));
		later(() -> new CsvCombineWorksheetAction(editor).run());
		CsvCombineDialog dialog = dialog(CsvCombineDialog.class);
		ui(() -> {
			MultiFileInput input = field(dialog, "multiFileInput");
			input.getInputControl().setText(related.getPath());
			// The second Text is the output folder, here the master's own folder, where
			// master_combined.csv is read from.
			find(input, Text.class).get(1).setText(folder.getPath());
			((Combo) field(dialog, "comboMasterKey")).select(0);
			((Combo) field(dialog, "comboRelatedKey")).select(0);
			// Checking the first two rows of the related-columns table selects the related columns
			// to add.
			Table table = ((TableViewer) field(dialog, "tableViewerRelated")).getTable();
			table.getItem(0).setChecked(true);
			table.getItem(1).setChecked(true);
		});
		pressToClose(dialog.getShell(), "OK");
		// The added header is Desc followed by the related file's base name in brackets. A master
		// row with no match still gets an empty quoted cell, so every row keeps four columns.
		assertEquals("\"Name\";\"Category\";\"Score\";\"Desc (rel)\"\n\"seq1\";\"A\";\"10\";\"kinase\"\n"
				+ "\"seq2\";\"B\";\"20\";\"\"\n\"seq3\";\"A\";\"30\";\"transporter\"\n",
				read(new File(folder, "master_combined.csv")));
	}
}
