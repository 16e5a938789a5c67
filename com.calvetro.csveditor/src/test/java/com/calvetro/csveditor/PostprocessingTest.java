package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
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

	/** Columns of the trimmer's worksheets, as the editor shows them. */
	private static final String TRIM_HEADER = "\"Query\";\"Query frame\";\"Query from\";\"Query to\";\"hsp/query\";\"hsp/hit\"\n";

	/**
	 * Runs Editing sequences on the worksheet opened in the editor, or on another worksheet chosen
	 * with Browse, with the operation items for full-length and partial hits (0 Trimming, 1
	 * Masking, 2 Core in uppercase), the two frame options and whether the partial hits' operation
	 * takes in the upstream part; returns trimmed.fasta.
	 */
	private String trim(File folder, CSVEditor editor, File worksheet, File fasta, int full, int partial, boolean keepFrame,
			boolean reversedAlready, boolean partialUpstream) throws Exception {
		later(() -> new CsvSequenceTrimmerAction(editor).run());
		SequenceTrimmerDialog2 dialog = dialog(SequenceTrimmerDialog2.class);
		ui(() -> {
			Object composite = field(dialog, "stc");
			((Text) field(composite, "textCsv")).setText(worksheet.getPath());
			((Text) field(composite, "textFasta")).setText(fasta.getPath());
			((Text) field(composite, "textOutput")).setText(folder.getPath());
			((Combo) field(composite, "comboOperationFull")).select(full);
			((Combo) field(composite, "comboOperationPartial")).select(partial);
			((Button) field(composite, "buttonKeepFrame")).setSelection(keepFrame);
			((Button) field(composite, "buttonNegativeFrameAlreadyReversed")).setSelection(reversedAlready);
			((Button) field(composite, "buttonUpstreamPartial")).setSelection(partialUpstream);
		});
		pressToClose(dialog.getShell(), "OK");
		return read(new File(folder, "trimmed.fasta"));
	}

	@Test
	public void editingSequencesTrimsFullLengthAndMasksPartialHits() throws Exception {
		File folder = Files.createTempDirectory("trim").toFile();
		// ORF ATGAAAGGG (stop TAA) around the hit 7..12; s1 is full-length, s2 partial, s3 not in the FASTA file.
		File fasta = write(folder, "hits.fasta", ">s1\nCCCATGAAAG\nGGTAACCC\n>s2\nCCCATGAAAGGGTAACCC\n");
		File worksheet = write(folder, "hits.csv", TRIM_HEADER + "\"s1\";\"1\";\"7\";\"12\";\"90\";\"90\"\n\"s2\";\"1\";\"7\";\"12\";\"10\";\"95\"\n"
				+ "\"s3\";\"1\";\"7\";\"12\";\"90\";\"90\"\n");
		CSVEditor editor = open(worksheet);
		// masking downstream only keeps the upstream part
		assertEquals(">s1\nATGAAAGGG\n>s2\nCCCATGAAAGGGXXXXXX\n", trim(folder, editor, worksheet, fasta, 0, 1, true, false, false));
		assertEquals(">s1\nATGAAAGGG\n>s2\nXXXATGAAAGGGXXXXXX\n", trim(folder, editor, worksheet, fasta, 0, 1, true, false, true));
		assertEquals(TRIM_HEADER.replace("\n", ";\"Annotation\"\n")
				+ "\"s1\";\"1\";\"7\";\"12\";\"90\";\"90\";\"Full-length cDNA\"\n\"s2\";\"1\";\"7\";\"12\";\"10\";\"95\";\"Partial sequence\"\n"
				+ "\"s3\";\"1\";\"7\";\"12\";\"90\";\"90\";\"N/A\"\n", read(new File(folder, "trimmed.csv")));
		assertEquals("\"index\";\"name\";\"ratio1\";\"ratio2\";\"annotation\"\n\"1\";\"s1\";\"90.0\";\"90.0\";\"Full-length cDNA\"\n"
				+ "\"2\";\"s2\";\"10.0\";\"95.0\";\"Partial sequence\"\nError: cannot export sequence 's3'\n", read(new File(folder, "log.csv")));
	}

	@Test
	public void reverseFrameHitsAreTrimmedOnTheOppositeStrandAndKeepTheStoredOrientation() throws Exception {
		File folder = Files.createTempDirectory("trim").toFile();
		CSVEditor editor = open(write(folder, "open.csv", TRIM_HEADER + "\"x\";\"1\";\"1\";\"3\";\"0\";\"0\"\n"));
		// The reverse complement of CCC ATG AAA GGG TAA CCC, hit 12..7 in frame -1, in a tab
		// separated, unquoted worksheet chosen with Browse.
		File fasta = write(folder, "hits.fasta", ">r1\nGGGTTACCCTTTCATGGG\n>r2\nGGGTTACCCTTTCATGGG\n");
		File worksheet = write(folder, "hits.txt", "Query\tQuery frame\tQuery from\tQuery to\thsp/query\thsp/hit\n"
				+ "r1\t-1\t12\t7\t90\t90\nr2\t-1\t12\t7\t10\t10\n");
		assertEquals(">r1\nCCCTTTCAT\n>r2\ngggttaCCCTTTCATggg\n", trim(folder, editor, worksheet, fasta, 0, 2, true, false, true));
		// The same hits on sequences already turned into the forward frame.
		fasta = write(folder, "forward.fasta", ">r1\nCCCATGAAAGGGTAACCC\n>r2\nCCCATGAAAGGGTAACCC\n");
		assertEquals(">r1\nATGAAAGGG\n>r2\ncccATGAAAGGGtaaccc\n", trim(folder, editor, worksheet, fasta, 0, 2, true, true, true));
	}

	@Test
	public void keepFrameStartsAHitWithoutStartCodonInItsReadingFrame() throws Exception {
		File folder = Files.createTempDirectory("trim").toFile();
		// No ATG and no stop upstream of the frame-2 hit 5..10; TAA follows it.
		File fasta = write(folder, "hits.fasta", ">f\nGCCCAAAGGGTAAC\n");
		File worksheet = write(folder, "hits.csv", TRIM_HEADER + "\"f\";\"2\";\"5\";\"10\";\"90\";\"90\"\n");
		CSVEditor editor = open(worksheet);
		assertEquals(">f\nCCCAAAGGG\n", trim(folder, editor, worksheet, fasta, 0, 0, true, false, true));
		assertEquals(">f\nGCCCAAAGGG\n", trim(folder, editor, worksheet, fasta, 0, 0, false, false, true));
	}

	@Test
	public void mergingBySubjectJoinsOverlappingSequencesIntoFastaAndWorksheet() throws Exception {
		File folder = Files.createTempDirectory("merge").toFile();
		// a's tail after its hit equals b's head before its hit; c is alone on subject Y.
		File fasta = write(folder, "contigs.fa", ">a\nAAAAAAAACCCC\n>b\nCCCCGGGG\n>c\nACGT\n");
		CSVEditor editor = open(write(folder, "hits.csv", "\"Sequence\";\"Subject\";\"Query from\";\"Query to\";\"Subject from\";\"Subject to\";"
				+ "\"Query length\";\"Hit length\";\"Query frame\"\n"
				+ "\"a\";\"X\";\"1\";\"8\";\"1\";\"3\";\"12\";\"50\";\"1\"\n\"b\";\"X\";\"5\";\"8\";\"3\";\"5\";\"8\";\"50\";\"1\"\n"
				+ "\"c\";\"Y\";\"1\";\"4\";\"1\";\"2\";\"4\";\"50\";\"1\"\n"));
		later(() -> new CsvSequenceMergeAction(editor).run());
		CsvMergeSequencesDialog dialog = dialog(CsvMergeSequencesDialog.class);
		ui(() -> ((Text) field(field(dialog, "composite"), "textFileFasta")).setText(fasta.getPath()));
		pressToClose(dialog.getShell(), "OK");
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
		pressToClose(dialog.getShell(), "OK");
		assertFalse(new File(out, "open_curated.csv").exists());
		assertEquals(header + "\"q1\";\"X\";\"100\";\"260\";\"161\";\"n1,n2\"\n\"q1\";\"Y\";\"300\";\"400\";\"101\";\"n3\"\n",
				read(new File(out, "chosen_curated.csv")));
		assertEquals("q1;X;100;200;101;n1\nq1;X;150;260;111;n2\n-->\nq1;X;100;260;161;n1,n2\n------------------------------\n",
				read(new File(out, "chosen_log.txt")));
	}
}
