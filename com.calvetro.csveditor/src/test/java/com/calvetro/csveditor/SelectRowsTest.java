/*
 * Exercises the editor's row-checking actions (by terms, value, colour and multiple criteria),
 * deleting checked rows, annotation colouring and its removal, and swapping a row for another
 * BLAST hit of the same query. The helpers near the top each wrap one dialog. Each starts the
 * action with later, fetches the dialog by its class, sets widgets on the UI thread through their
 * private field names, and presses a button, so each test reads as a sequence of menu steps.
 * Checked state is read from the model, where index 0 holds "1" for a checked row and index 2 the
 * Name. Colours are read from the table items.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.csvEditor.CsvAnnotationColorsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvDeleteCheckedRowsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvDeleteRowColorsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectByColorAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectByTermAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectByValueAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectMultiHitAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectMultipleAction;
import com.calvetro.csveditor.dialogs.CustomColorDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvAnnotationColorsDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectColorDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectMultiDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectMultiHitDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectTermDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectValueDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.editors.CSVEditorInput;
import com.calvetro.csveditor.jobs.csvEditor.CsvCheckRowsRunnable;
import com.calvetro.e3utils.WorkspaceUtils;

/**
 * The Select menu, Delete checked rows, Annotation › Coloring annotations and Remove row colors,
 * and Rows › Show BLAST results, from the editor's menu actions.
 */
public class SelectRowsTest {

	/**
	 * There are four rows: kinase in two cases, a transporter, and seq4 with an empty e-value,
	 * which value-based selections must skip.
	 */
	static final String SELECT = "\"Name\";\"Description\";\"e-value\"\n\"seq1\";\"Protein kinase\";\"1e-10\"\n"
			+ "\"seq2\";\"transporter\";\"0.5\"\n\"seq3\";\"KINASE domain\";\"1e-20\"\n\"seq4\";\"unknown\";\"\"\n";

	/**
	 * Runs after every test, so each test starts with no editor open.
	 */
	@AfterEach
	public void close() throws Exception {
		closeEditors();
	}

	/**
	 * Each call writes SELECT into a new temporary folder, so no two editors share a file.
	 */
	private static CSVEditor openSelect() throws Exception {
		return open(write(Files.createTempDirectory("select").toFile(), "select.csv", SELECT));
	}

	/** The names (first data column) of the checked rows. */
	private static List<String> checked(CSVEditor editor) throws Exception {
		// The model is walked on the UI thread; a row counts as checked only when its flag cell is
		// exactly "1".
		return ui(() -> {
			List<String> names = new ArrayList<String>();
			for (List<String> row : model(editor))
				if (row.get(0).equals("1"))
					names.add(row.get(2));
			return names;
		});
	}

	/**
	 * The row argument is a 0-based table index, not the number shown in column 1.
	 */
	private static RGB background(CSVEditor editor, int row) throws Exception {
		return ui(() -> editor.getTable().getItem(row).getBackground().getRGB());
	}

	/** Selects by the key terms in the description with "Ignore case" and, when asked, "Regular expression". */
	private static void selectByTerms(CSVEditor editor, String terms, boolean regexp) throws Exception {
		// Messages are cleared first, so a caller's wait only sees the report of this selection.
		messages.clear();
		later(() -> new CsvSelectByTermAction(editor).run());
		CsvSelectTermDialog dialog = dialog(CsvSelectTermDialog.class);
		// Index 1 of comboColumns picks the searched column; the expected results show it is
		// Description. Ignore case is always set, so "kinase" also matches "KINASE domain".
		ui(() -> {
			((Text) field(dialog, "textTerms")).setText(terms);
			((Combo) field(dialog, "comboColumns")).select(1);
			((Button) field(dialog, "buttonIgnoreCase")).setSelection(true);
			((Button) field(dialog, "buttonRegexp")).setSelection(regexp);
		});
		// This uses press, not pressToClose; callers wait on the reported message instead.
		press(dialog.getShell(), "OK");
	}

	@Test
	public void keyTermsCheckTheRowsMatchingAnyTerm() throws Exception {
		CSVEditor editor = openSelect();
		// There are three terms, one per line. kinase checks seq1 and seq3, transporter checks
		// seq2, and missing matches nothing, which gives "1 of 3 terms not found".
		selectByTerms(editor, "kinase\ntransporter\nmissing", false);
		waitFor(() -> messages.contains("Select by key terms: 3 rows selected, 1 of 3 terms not found"));
		assertEquals(Arrays.asList("seq1", "seq2", "seq3"), checked(editor));

		// a regular expression matches the whole cell, ignoring case too
		closeEditors();
		// A new editor on a new file, so the second assertion sees only what the
		// regular-expression search checks.
		CSVEditor regexp = openSelect();
		// "kinase.*" has to match from the start of the cell, so "Protein kinase" fails and only
		// "KINASE domain" is checked.
		selectByTerms(regexp, "kinase.*", true);
		waitFor(() -> messages.contains("Select by key terms: 1 rows selected, 0 of 1 terms not found"));
		assertEquals(Arrays.asList("seq3"), checked(regexp));
	}

	@Test
	public void expectValueChecksTheLowerValuesOfTheEvalueColumn() throws Exception {
		CSVEditor editor = openSelect();
		later(() -> new CsvSelectByValueAction(editor).run());
		CsvSelectValueDialog dialog = dialog(CsvSelectValueDialog.class);
		// The e-value column is expected to be preselected when the dialog opens.
		ui(() -> {
			assertEquals("e-value", ((Combo) field(dialog, "comboColumns")).getText());
			((Text) field(dialog, "textValue")).setText("1e-5");
			((Button) field(dialog, "buttonSelectLower")).setSelection(true);
		});
		// With "select lower" and 1e-5, seq1 (1e-10) and seq3 (1e-20) are below the threshold,
		// seq2 (0.5) is above it, and seq4's empty cell is not checked.
		pressToClose(dialog.getShell(), "OK");
		assertEquals(Arrays.asList("seq1", "seq3"), checked(editor));
	}

	@Test
	public void colorChecksTheRowsOfThePickedColor() throws Exception {
		CSVEditor editor = openSelect();
		// seq2's row gets palette entry 6 exactly, so its colour equals the one behind label 6 of
		// the dialog.
		ui(() -> editor.getTable().getItem(1).setBackground(new Color(editor.getTable().getDisplay(), CustomColorDialog.rgbArray[6])));
		messages.clear();
		later(() -> new CsvSelectByColorAction(editor).run());
		CsvSelectColorDialog dialog = dialog(CsvSelectColorDialog.class);
		// The palette label is clicked through a synthetic MouseUp event sent on the UI thread.
		ui(() -> CustomColorDialog.labelArray[6].notifyListeners(SWT.MouseUp, new Event()));
		press(dialog.getShell(), "OK");
		waitFor(() -> messages.contains("Check by color: 1 rows selected"));
		assertEquals(Arrays.asList("seq2"), checked(editor));
	}

	/** Runs Select by multiple criteria with the description and e-value criteria, OR or AND. */
	private static void selectMultiple(CSVEditor editor, boolean and) throws Exception {
		later(() -> new CsvSelectMultipleAction(editor).run());
		CsvSelectMultiDialog dialog = dialog(CsvSelectMultiDialog.class);
		// "+ Add criteria" adds a second criteria row. listColumns is fetched once and then
		// polled, so the wait watches the dialog's own list grow to two.
		press(dialog.getShell(), "+ Add criteria");
		List<Combo> columns = ui(() -> field(dialog, "listColumns"));
		waitFor(() -> columns.size() == 2);
		ui(() -> {
			List<Combo> operators = field(dialog, "listOperators");
			List<Text> values = field(dialog, "listValues");
			String[][] criteria = { { "Description", "Contains", "kinase" }, { "e-value", "<", "1e-5" } };
			for (int i = 0; i < 2; i++) {
				columns.get(i).select(columns.get(i).indexOf(criteria[i][0]));
				// select sends no Selection event, so each column combo is notified by hand before
				// its operator is chosen.
				columns.get(i).notifyListeners(SWT.Selection, new Event());
				operators.get(i).select(operators.get(i).indexOf(criteria[i][1]));
				values.get(i).setText(criteria[i][2]);
			}
			((Button) field(dialog, "radioOr")).setSelection(!and);
			((Button) field(dialog, "radioAND")).setSelection(and);
		});
		pressToClose(dialog.getShell(), "OK");
	}

	@Test
	public void multipleCriteriaCheckOnlyTheRowsMatchingAnyOrAll() throws Exception {
		CSVEditor editor = openSelect();
		// All rows checked first, as the header check box does: the selection must start afresh.
		ui(() -> editor.checkAllRows(true, false, false));
		// With OR, seq1 matches both criteria and seq3 matches 1e-20 < 1e-5, while seq2 and seq4
		// match neither. So seq2 and seq4, checked beforehand, must end unchecked.
		selectMultiple(editor, false);
		assertEquals(Arrays.asList("seq1", "seq3"), checked(editor));
		selectMultiple(editor, true);
		// "Protein kinase" matches both; "KINASE domain" is not "kinase" (contains is case-sensitive).
		assertEquals(Arrays.asList("seq1"), checked(editor));
	}

	@Test
	public void deleteCheckedRowsRemovesThemAndRenumbers() throws Exception {
		CSVEditor editor = openSelect();
		// The runnable runs in a ProgressMonitorDialog with fork false and no cancel, so rows 1
		// and 3 (seq2, seq4) are checked once run returns.
		ui(() -> new ProgressMonitorDialog(editor.getSite().getShell()).run(false, false,
				new CsvCheckRowsRunnable(editor, Arrays.asList(1, 3), true)));
		later(() -> new CsvDeleteCheckedRowsAction(editor).run());
		// The wait ends once the two remaining rows are renumbered 1 and 2.
		waitFor(() -> column(editor, 1).equals(Arrays.asList("1", "2")));
		assertEquals(Arrays.asList("seq1", "seq3"), column(editor, 2));
	}

	/**
	 * With the 1e-4 threshold set below, s1 has no e-value and s2's 1e-2 is above the threshold
	 * despite its function, GO and EC. s3 has only a hit, s4 adds a function, s5 a GO term and s6
	 * an EC number.
	 */
	static final String ANNOTATIONS = "\"Name\";\"e-value\";\"Function\";\"GO\";\"EC\"\n\"s1\";\"\";\"\";\"\";\"\"\n"
			+ "\"s2\";\"1e-2\";\"kinase\";\"GO:1\";\"2.7.1.1\"\n\"s3\";\"1e-10\";\"\";\"\";\"\"\n\"s4\";\"1e-10\";\"kinase\";\"\";\"\"\n"
			+ "\"s5\";\"1e-10\";\"kinase\";\"GO:1\";\"\"\n\"s6\";\"1e-10\";\"kinase\";\"GO:1\";\"2.7.1.1\"\n";

	private static void colorAnnotations(CSVEditor editor) throws Exception {
		later(() -> new CsvAnnotationColorsAction(editor).run());
		CsvAnnotationColorsDialog dialog = dialog(CsvAnnotationColorsDialog.class);
		// a threshold that is not a number is reported and the dialog stays open
		ui(() -> ((Text) field(dialog, "textEvalue")).setText("1e-"));
		// This uses press, not pressToClose: "1e-" must leave the dialog open with an error
		// message.
		press(dialog.getShell(), "OK");
		waitFor(() -> dialog.getErrorMessage() != null);
		ui(() -> ((Text) field(dialog, "textEvalue")).setText("1e-4"));
		press(dialog.getShell(), "OK");
		// The dialog counts as gone once its shell is null, and the editor's flag shows that
		// colouring is on.
		waitFor(() -> dialog.getShell() == null && editor.isShowAnnotationColors());
	}

	@Test
	public void annotationColorsFollowTheAnnotationLevelAndToggleOff() throws Exception {
		CSVEditor editor = open(write(Files.createTempDirectory("colors").toFile(), "annot.csv", ANNOTATIONS));
		colorAnnotations(editor);
		// This gives the expected level of each row in table order, for the ANNOTATIONS rows s1 to
		// s6.
		CSVEditor.Annotation[] levels = { CSVEditor.Annotation.ANNOTATION_NOHIT, CSVEditor.Annotation.ANNOTATION_NOHIT,
				CSVEditor.Annotation.ANNOTATION_HIT, CSVEditor.Annotation.ANNOTATION_FUNCTION,
				CSVEditor.Annotation.ANNOTATION_MAPPED, CSVEditor.Annotation.ANNOTATION_MAPPED_PLUS };
		// Each row's background must equal the editor's colour for its level, looked up by the
		// level's key.
		for (int i = 0; i < levels.length; i++)
			assertEquals(editor.getMapAnnotationColors().get(levels[i].getKey()).getRGB(), background(editor, i), "row " + i);

		// Running the action again while colours are shown turns them off; no dialog is awaited.
		later(() -> new CsvAnnotationColorsAction(editor).run());
		waitFor(() -> !editor.isShowAnnotationColors());
		RGB plain = ui(() -> editor.getTable().getBackground().getRGB());
		// Row 5 (s6, MAPPED_PLUS) must fall back to the table's own background.
		waitFor(() -> editor.getTable().getItem(5).getBackground().getRGB().equals(plain));
	}

	@Test
	public void removeRowColorsClearsTheCheckedRows() throws Exception {
		CSVEditor editor = open(write(Files.createTempDirectory("colors").toFile(), "annot.csv", ANNOTATIONS));
		colorAnnotations(editor);
		RGB plain = ui(() -> editor.getTable().getBackground().getRGB());
		// s6's colour is kept, to show below that rows left unchecked keep theirs.
		RGB mappedPlus = background(editor, 5);
		// Only row 4 (s5) is checked before the colours are removed.
		ui(() -> new ProgressMonitorDialog(editor.getSite().getShell()).run(false, false,
				new CsvCheckRowsRunnable(editor, Arrays.asList(4), true)));
		later(() -> new CsvDeleteRowColorsAction(editor).run());
		waitFor(() -> editor.getTable().getItem(4).getBackground().getRGB().equals(plain));
		assertEquals(mappedPlus, background(editor, 5));
	}

	@Test
	public void blastResultsReplaceTheRowByAnotherHitOfItsQueryAndSave() throws Exception {
		File folder = Files.createTempDirectory("multihit").toFile();
		String header = "\"Query\";\"Hit\";\"e-value\"\n";
		File multiHit = write(folder, "all_hits.csv", header + "\"q1\";\"hitA\";\"1e-30\"\n\"q1\";\"hitB\";\"1e-20\"\n\"q2\";\"hitC\";\"1e-5\"\n");
		File worksheet = write(folder, "best_hits.csv", header + "\"q1\";\"hitA\";\"1e-30\"\n\"q2\";\"hitC\";\"1e-5\"\n");
		// The editor is opened from a CSVEditorInput, so the multi-hit file can be attached before
		// opening; the ';' and '"' arguments match the worksheet's separator and quote.
		CSVEditor editor = ui(() -> {
			CSVEditorInput input = new CSVEditorInput(worksheet, ';', '"', true, false);
			input.setMultiHitFile(multiHit);
			return (CSVEditor) WorkspaceUtils.openEditor(input, CSVEditor.ID);
		});
		// Row 0 (q1) is the row whose hit is replaced.
		ui(() -> editor.getTable().select(0));
		later(() -> new CsvSelectMultiHitAction(editor).run());
		CsvSelectMultiHitDialog dialog = dialog(CsvSelectMultiHitDialog.class);
		ui(() -> {
			TableViewer hits = field(dialog, "tableViewer");
			// The dialog lists only q1's two hits from all_hits.csv, not q2's; index 1 picks hitB.
			assertEquals(2, hits.getTable().getItemCount());
			hits.getTable().select(1);
		});
		press(dialog.getShell(), "OK");
		// The whole row takes hitB's values, including its e-value 1e-20, and keeps its unchecked
		// flag and its number 1.
		waitFor(() -> model(editor).get(0).get(3).equals("hitB"));
		assertEquals(Arrays.asList("0", "1", "q1", "hitB", "1e-20"), ui(() -> model(editor).get(0)));
		// The file is polled until it holds hitB; a read that fails meanwhile counts as not yet
		// saved and is tried again.
		waitFor(() -> {
			try {
				return read(worksheet).contains("hitB");
			} catch (Exception e) {
				return false;
			}
		});
	}
}
