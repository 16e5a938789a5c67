/*
 * Runs the Annotation menu's jobs against seeded database rows and files and checks what they
 * write. Each test writes a worksheet into a temporary folder, opens it in a CSVEditor and starts
 * the action through later, so that the test thread can then find the dialog, set its private
 * widgets by field name on the UI thread with ui and press OK. The result is read from the output
 * file or from an editor column. The last test skips the dialog and runs
 * AddAnnotationsToCSVRunnable itself through annotate.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvetro.csvUtils.CsvBufferedReader;
import com.calvetro.csveditor.actions.AddEnzymeCodesByGoAction;
import com.calvetro.csveditor.actions.csvEditor.CsvGenBankDownloadAction;
import com.calvetro.csveditor.actions.csvEditor.CsvGoSearchAction;
import com.calvetro.csveditor.dialogs.csvEditor.AddEnzymeCodesByGoDialog;
import com.calvetro.csveditor.dialogs.csvEditor.AnnotationDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvGenBankDownloadDialog;
import com.calvetro.csveditor.dialogs.taxonomy.TaxonomyGOSearchDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.taxonomy.AddAnnotationsToCSVRunnable;
import com.calvetro.e3utils.MultiFileInput;

/**
 * The Annotation menu's jobs on the pipeline database, the NCBI stand-in and the files they write:
 * GenBank download, Add GO terms, Add Enzymes Commission Number, Add annotations from knowledge
 * databases.
 */
public class AnnotationTest {

	/**
	 * Seeds once for the class; AnnotationData replaces its rows on every run, so repeated runs
	 * see the same data.
	 */
	@BeforeAll
	public static void seed() throws Exception {
		AnnotationData.signInAndSeed();
	}

	@AfterEach
	public void close() throws Exception {
		// Closing the editors after each test stops one test's open worksheet from affecting the
		// next.
		closeEditors();
	}

	@Test
	public void genbankDownloadFetchesTheChosenDatabaseAndFormatAndListsTheIdsNotFound() throws Exception {
		File folder = Files.createTempDirectory("genbank").toFile();
		// Only NP_980001 and NM_980001 exist in the seeded GenBank file; XP_NONE98 is never found.
		CSVEditor editor = open(write(folder, "ids.csv", "\"Name\";\"Accession\"\n\"s1\";\"NP_980001\"\n\"s2\";\"NM_980001\"\n\"s3\";\"XP_NONE98\"\n"));
		ui(() -> editor.checkAllRows(true, false, false));
		// The summary lists the missing ids, each ending in "\r\n": a protein search finds only
		// NP_980001, so NM_980001 and XP_NONE98 are listed.
		assertEquals("NM_980001\r\nXP_NONE98\r\n", download(editor, folder, false, false));
		assertTrue(read(new File(folder, "NP_980001.gb")).startsWith("LOCUS       NP_980001                  8 aa"));
		// The nucleotide search in FASTA finds NM_980001 instead and lists the other two.
		assertEquals("NP_980001\r\nXP_NONE98\r\n", download(editor, folder, true, true));
		// The header takes the VERSION and DEFINITION; the sequence loses its position number and
		// spaces and is upper-cased: "1 atgaaagtgc tg" becomes ATGAAAGTGCTG.
		assertEquals(">NM_980001.2 alcohol dehydrogenase T98, mRNA.\nATGAAAGTGCTG\n", read(new File(folder, "NM_980001.fasta")));
	}

	/** Runs the download with the given choices and answers the ids the summary lists. */
	private static String download(CSVEditor editor, File folder, boolean fasta, boolean nucleotide) throws Exception {
		later(() -> new CsvGenBankDownloadAction(editor).run());
		CsvGenBankDownloadDialog dialog = dialog(CsvGenBankDownloadDialog.class);
		// Both radio buttons of each pair are set, because setSelection on an SWT radio button
		// does not clear its siblings.
		ui(() -> {
			((Text) field(dialog, "textOutput")).setText(folder.getPath());
			((Button) field(dialog, "buttonAccession")).setSelection(!fasta);
			((Button) field(dialog, "buttonFasta")).setSelection(fasta);
			((Button) field(dialog, "buttonDatabaseNucleotide")).setSelection(nucleotide);
			((Button) field(dialog, "buttonDatabaseProtein")).setSelection(!nucleotide);
		});
		press(dialog.getShell(), "OK");
		Shell summary = shell("GenBank downloader");
		// The first Text of the summary shell holds the ids that were not found.
		String notFound = ui(() -> find(summary, Text.class).get(0).getText());
		pressToClose(summary, "Close");
		return notFound;
	}

	@Test
	public void addGoTermsAnnotatesByDescriptionFirstThenByAccession() throws Exception {
		File folder = Files.createTempDirectory("go").toFile();
		// s1's description matches ADH_T98, while its accession Q98002 belongs to HXK_T98; s2's
		// description matches nothing, so only its accession can give terms.
		CSVEditor editor = open(write(folder, "hits.csv", "\"Sequence\";\"Subject mapping\";\"Accession\"\n"
				+ "\"s1\";\"Alcohol dehydrogenase T98\";\"Q98002\"\n\"s2\";\"unknown protein\";\"Q98002\"\n"
				// a last cell left empty after the separator
				+ "\"s3\";\"No significant similarities found\";\n"));
		later(() -> new CsvGoSearchAction(editor).run());
		TaxonomyGOSearchDialog dialog = dialog(TaxonomyGOSearchDialog.class);
		ui(() -> {
			// The second Text of the input browser receives the output folder.
			find((MultiFileInput) field(dialog, "inputBrowser"), Text.class).get(1).setText(folder.getPath());
			((Button) field(dialog, "buttonAccession")).setSelection(true);
			((Button) field(dialog, "buttonDescription")).setSelection(true);
		});
		pressToClose(dialog.getShell(), "OK");
		assertEquals("\"Sequence\";\"Subject mapping\";\"Accession\";\"GO#\";\"GO\";\"Evidence codes\";\"Enzyme codes\"\n"
				+ "\"s1\";\"Alcohol dehydrogenase T98\";\"Q98002\";\"2\";"
				+ "\"[F]GO:9800001:alcohol dehydrogenase activity;[P]GO:9800002:ethanol oxidation;\";\"IDA;IEA;\";\"EC:9.1.1.1\"\n"
				+ "\"s2\";\"unknown protein\";\"Q98002\";\"1\";\"[F]GO:9800003:hexokinase activity;\";\"ISS;\";\"EC:9.2.7.1\"\n"
				+ "\"s3\";\"No significant similarities found\";\"\";\"0\";\"--UD--\";\"--UD--\";\"--UD--\"\n",
				read(new File(folder, "hits_with_go.csv")));
	}

	@Test
	public void enzymeCodesComeFromTheChosenGoColumnEvenAfterAColumnWasHidden() throws Exception {
		File folder = Files.createTempDirectory("enzyme").toFile();
		CSVEditor editor = open(write(folder, "go.csv", "\"Sequence\";\"Notes\";\"GO\"\n"
				+ "\"s1\";\"GO:9800003\";\"[F]GO:9800001:alcohol dehydrogenase activity;[P]GO:9800002:ethanol oxidation;\"\n"
				+ "\"s2\";\"\";\"GO:9800003\"\n\"s3\";\"GO:9800001\";\"\"\n\"s4\";\"\";\"GO:9800002\"\n"));
		// "Notes" hidden, so the dialog lists Sequence and GO only
		ui(() -> editor.getTable().getColumn(editor.getColumnIndexForName("Notes")).setWidth(0));
		later(() -> new AddEnzymeCodesByGoAction(editor).run());
		AddEnzymeCodesByGoDialog dialog = dialog(AddEnzymeCodesByGoDialog.class);
		ui(() -> {
			Combo combo = field(dialog, "comboColumns");
			// The item is chosen by name, because hiding Notes shifts the combo's positions
			// against the table's columns.
			combo.select(Arrays.asList(combo.getItems()).indexOf("GO"));
		});
		pressToClose(dialog.getShell(), "OK");
		// s4's term was met on s1 already, with the same code
		assertEquals(Arrays.asList("EC:9.1.1.1", "EC:9.2.7.1", "", "EC:9.1.1.1"), column(editor, ui(() -> editor.getColumnIndexForName("Enzyme code"))));
	}

	@Test
	public void knowledgeDatabaseAnnotationAppendsTheTickedOutputsOfAUniprotColumn() throws Exception {
		File folder = Files.createTempDirectory("annotate").toFile();
		// Only Q98001 is seeded; Q00000 matches no row and s3 has an empty accession.
		CSVEditor editor = open(write(folder, "prot.csv", "\"Name\";\"Accession\"\n\"s1\";\"Q98001\"\n\"s2\";\"Q00000\"\n\"s3\";\"\"\n"));
		// The dialog is built and opened by later itself, not by an action; close runs once open
		// returns.
		later(() -> {
			AnnotationDialog dialog = new AnnotationDialog(editor.getSite().getShell(), editor);
			dialog.open();
			dialog.close();
		});
		AnnotationDialog dialog = dialog(AnnotationDialog.class);
		ui(() -> {
			find((MultiFileInput) field(dialog, "multifileInput"), Text.class).get(1).setText(folder.getPath());
			((Combo) field(dialog, "comboInput")).select(1);
			Combo type = field(dialog, "comboType");
			type.select(Arrays.asList(type.getItems()).indexOf("UniProt accession"));
			// Combo.select sends no event, so Selection is fired by hand to let the dialog enable
			// the output boxes for the chosen type.
			type.notifyListeners(SWT.Selection, new Event());
			for (String box : new String[] { "buttonAppendGi", "buttonAppendGO", "buttonAppendSwissprotAccession",
					"buttonAppendGeneName", "buttonAppendInterpro" })
				((Button) field(dialog, box)).setSelection(true);
			assertFalse(((Button) field(dialog, "buttonAppendEnzime")).isEnabled());
		});
		pressToClose(dialog.getShell(), "OK");
		// Output columns follow the ticked boxes; the unknown accession and the empty cell get
		// "--UD--" in each added column.
		assertEquals("\"Name\";\"Accession\";\"GI\";\"GO\";\"SwissProt accession\";\"Gene name\";\"InterPro\"\n"
				+ "\"s1\";\"Q98001\";\"98001\";\"[F]GO:9800001:alcohol dehydrogenase activity;[P]GO:9800002:ethanol oxidation;\";"
				+ "\"ADH_T98\";\"ADHT\";\"IPR980001\"\n"
				+ "\"s2\";\"Q00000\";\"--UD--\";\"--UD--\";\"--UD--\";\"--UD--\";\"--UD--\"\n"
				+ "\"s3\";\"\";\"--UD--\";\"--UD--\";\"--UD--\";\"--UD--\";\"--UD--\"\n",
				read(new File(folder, "prot_with_annotations.csv")));
	}

	@Test
	public void eachOtherInputTypeGivesTheOutputsTheDialogOffers() throws Exception {
		File folder = Files.createTempDirectory("annotate").toFile();
		// One row with five input columns: GI, SwissProt, GenBank, description and GO.
		File input = write(folder, "ids.csv", "\"GI\";\"SwissProt\";\"GenBank\";\"Description\";\"GO\"\n"
				+ "\"98001\";\"ADH_T98\";\"NP_980001\";\"Alcohol dehydrogenase T98\";\"[F]GO:9800001:x;GO:9800003\"\n");
		// GI: SwissProt, UniProt, Gene name, GO
		assertEquals(Arrays.asList("ADH_T98", "Q98001", "ADHT", "[F]GO:9800001:alcohol dehydrogenase activity"),
				annotate(input, 0, 0, 3, 8, 4, 5));
		// SwissProt: GI, UniProt, GO
		assertEquals(Arrays.asList("98001", "Q98001", "[F]GO:9800001:alcohol dehydrogenase activity;[P]GO:9800002:ethanol oxidation;"),
				annotate(input, 1, 3, 0, 8, 5));
		// GenBank accession without its version: Gene name
		assertEquals(Arrays.asList("ADHT"), annotate(input, 2, 2, 4));
		// Description: GO
		assertEquals(Arrays.asList("[F]GO:9800001:alcohol dehydrogenase activity;[P]GO:9800002:ethanol oxidation;"),
				annotate(input, 3, 1, 5));
		// GO codes of a GO cell: Enzyme, SwissProt, UniProt
		assertEquals(Arrays.asList("EC:9.1.1.1;EC:9.2.7.1", "ADH_T98;HXK_T98", "Q98001;Q98002"), annotate(input, 4, 5, 7, 3, 8));
	}

	/** Runs the dialog's runnable on the file and answers the cells added to its first row. */
	private static List<String> annotate(File input, int column, int inputType, Integer... outputs) throws Exception {
		// Runs on the calling thread with no dialog and always writes ids_with_annotations.csv
		// next to the input, so each call replaces the previous output.
		new AddAnnotationsToCSVRunnable(new File[] { input }, input.getParentFile(), column, inputType, Arrays.asList(outputs))
				.run(new NullProgressMonitor());
		CsvBufferedReader reader = new CsvBufferedReader(new File(input.getParentFile(), "ids_with_annotations.csv"), ';', '"');
		reader.open();
		// Skips the header line.
		reader.readLine();
		List<String> row = reader.readLine();
		reader.close();
		// The first five cells are the input row's own, so only the appended cells remain.
		return row.subList(5, row.size());
	}
}
