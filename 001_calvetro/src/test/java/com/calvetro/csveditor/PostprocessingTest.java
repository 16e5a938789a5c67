package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.dialogs.Dialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.csvEditor.CsvCurationAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSequenceMergeAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSequenceTrimmerAction;
import com.calvetro.csveditor.csvEditor.dialogs.CsvCurationDialog;
import com.calvetro.csveditor.csvEditor.dialogs.CsvMergeSequencesDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.sequenceTrimmer.SequenceTrimmerDialog2;

/**
 * Postprocessing › Editing sequences, Merging sequences by common subject and Curate Annotations,
 * from the editor's menu actions on a worksheet and FASTA file of BLAST hits.
 */
public class PostprocessingTest {

	@AfterEach
	public void close() throws Exception {
		closeEditors();
	}

	/** Presses OK in the dialog and waits until it has closed. */
	private void ok(Dialog dialog) throws Exception {
		Shell shell = dialog.getShell();
		press(shell, "OK");
		waitFor(() -> shell.isDisposed());
	}

	@Test
	public void editingSequencesTrimsFullLengthAndMasksPartialHits() throws Exception {
		File folder = Files.createTempDirectory("trim").toFile();
		// ORF ATGAAAGGG (stop TAA) around the hit 7..12; s1 is full-length, s2 partial.
		File fasta = write(folder, "hits.fasta", ">s1\nCCCATGAAAG\nGGTAACCC\n>s2\nCCCATGAAAGGGTAACCC\n");
		CSVEditor editor = open(write(folder, "hits.csv", "\"Query\";\"Query frame\";\"Query from\";\"Query to\";\"hsp/query\";\"hsp/hit\"\n"
				+ "\"s1\";\"1\";\"7\";\"12\";\"90\";\"90\"\n\"s2\";\"1\";\"7\";\"12\";\"10\";\"95\"\n"));
		later(() -> new CsvSequenceTrimmerAction(editor).run());
		SequenceTrimmerDialog2 dialog = dialog(SequenceTrimmerDialog2.class);
		ui(() -> {
			Object composite = field(dialog, "stc");
			((Text) field(composite, "textFasta")).setText(fasta.getPath());
			((Text) field(composite, "textOutput")).setText(folder.getPath());
			// Full-length: Trimming (default); partial: Masking.
			((org.eclipse.swt.widgets.Combo) field(composite, "comboOperationPartial")).select(1);
		});
		ok(dialog);
		assertEquals(">s1\nATGAAAGGG\n>s2\nXXXATGAAAGGGXXXXXX\n", read(new File(folder, "trimmed.fasta")));
		assertEquals("\"Query\";\"Query frame\";\"Query from\";\"Query to\";\"hsp/query\";\"hsp/hit\";\"Annotation\"\n"
				+ "\"s1\";\"1\";\"7\";\"12\";\"90\";\"90\";\"Full-length cDNA\"\n\"s2\";\"1\";\"7\";\"12\";\"10\";\"95\";\"Partial sequence\"\n",
				read(new File(folder, "trimmed.csv")));
		assertEquals("\"index\";\"name\";\"ratio1\";\"ratio2\";\"annotation\"\n\"1\";\"s1\";\"90.0\";\"90.0\";\"Full-length cDNA\"\n"
				+ "\"2\";\"s2\";\"10.0\";\"95.0\";\"Partial sequence\"\n", read(new File(folder, "log.csv")));
	}

	@Test
	public void mergingBySubjectJoinsOverlappingSequencesIntoFastaAndWorksheet() throws Exception {
		File folder = Files.createTempDirectory("merge").toFile();
		// a's tail after its hit equals b's head before its hit; c is alone on subject Y.
		File fasta = write(folder, "contigs.fa", ">a\nAAAAAAAACCCC\n>b\nCCCCGGGG\n>c\nACGT\n");
		CSVEditor editor = open(write(folder, "hits.csv", "\"Sequence\";\"Subject\";\"Query from\";\"Query to\";\"Subject from\";\"Subject to\";"
				+ "\"Query length\";\"Hit length\";\"Query frame\"\n"
				+ "\"a\";\"X\";\"1\";\"8\";\"1\";\"3\";\"12\";\"50\";\"1\"\n\"b\";\"X\";\"4\";\"8\";\"3\";\"5\";\"8\";\"50\";\"1\"\n"
				+ "\"c\";\"Y\";\"1\";\"4\";\"1\";\"2\";\"4\";\"50\";\"1\"\n"));
		later(() -> new CsvSequenceMergeAction(editor).run());
		CsvMergeSequencesDialog dialog = dialog(CsvMergeSequencesDialog.class);
		ui(() -> ((Text) field(field(dialog, "composite"), "textFileFasta")).setText(fasta.getPath()));
		ok(dialog);
		String merged = read(new File(folder, "contigs_merged.fa"));
		assertTrue(merged.contains(">a_b\nAAAAAAAACCCCGGGG\n"), merged);
		assertTrue(merged.contains(">c\nACGT\n"), merged);
		String rows = read(new File(folder, "contigs_merged.csv"));
		assertTrue(rows.startsWith("\"Sequence\";\"Subject\";"), rows);
		assertTrue(rows.contains("\"a_b\";\"X\";\"1\";\"8\";\"1\";\"5\";\"16\";\"50\";\"1\"\n"), rows);
		assertTrue(rows.contains("\"c\";\"Y\";\"1\";\"4\";\"1\";\"2\";\"4\";\"50\";\"1\"\n"), rows);
		assertEquals(3, rows.split("\n").length, rows);
		assertTrue(read(new File(folder, "contigs.log")).contains("Overlapping and merge:\n\ta\n\tb\n"));
	}

	@Test
	public void curationOfABrowsedFileMergesOverlappingAnnotations() throws Exception {
		File folder = Files.createTempDirectory("curate").toFile();
		String header = "\"Sequence\";\"Annotation\";\"start\";\"end\";\"Length\";\"Note\"\n";
		CSVEditor editor = open(write(folder, "open.csv", header + "\"q0\";\"Z\";\"1\";\"5\";\"5\";\"x\"\n"));
		File chosen = write(folder, "chosen.csv", header + "\"q1\";\"X\";\"100\";\"200\";\"101\";\"n1\"\n"
				+ "\"q1\";\"X\";\"150\";\"260\";\"111\";\"n2\"\n\"q1\";\"Y\";\"300\";\"400\";\"101\";\"n3\"\n");
		File out = new File(folder, "out");
		out.mkdir();
		later(() -> new CsvCurationAction(editor).run());
		CsvCurationDialog dialog = dialog(CsvCurationDialog.class);
		ui(() -> {
			Object input = field(field(dialog, "composite"), "multifileInput");
			// What Browse puts in the fields.
			((Text) field(input, "textInput")).setText(chosen.getPath());
			((Text) field(input, "textOutput")).setText(out.getPath());
		});
		ok(dialog);
		assertFalse(new File(out, "open_curated.csv").exists());
		assertEquals(header + "\"q1\";\"X\";\"100\";\"260\";\"160\";\"n1,n2\"\n\"q1\";\"Y\";\"300\";\"400\";\"101\";\"n3\"\n",
				read(new File(out, "chosen_curated.csv")));
		assertEquals("q1;X;100;200;101;n1\nq1;X;150;260;111;n2\n-->\nq1;X;100;260;160;n1,n2\n------------------------------\n",
				read(new File(out, "chosen_log.txt")));
	}
}
