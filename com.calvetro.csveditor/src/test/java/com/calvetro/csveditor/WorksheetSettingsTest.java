/*
 * Drives the worksheet font dialog and the evidence-code weight dialog through the application
 * menu. It then checks three things: what the dialogs leave in the preference store, what reaches
 * the workspace settings file, and what the open editor and the enzyme weighting then use. Before
 * and after each test, clear removes every key in KEYS and every "EC_" weight key. After each
 * test, restore also closes editors and copies the snapshot in weights back into the static
 * CompositePathway.MAP_WEIGHTS, which the weight dialog changes for the session.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.PreferenceManager;
import com.calvetro.metabolicPathEditor.data.MetabolicPathUtils;
import com.calvetro.metabolicPathEditor.data.SequenceEnzyme;
import com.calvetro.metabolicPathEditor.main.CompositePathway;
import com.calvetro.metabolicPathEditor.main.EcWeightDialog;

/**
 * Worksheet settings › Worksheet preferences and › Evidence code weights, run from the menu.
 */
public class WorksheetSettingsTest {

	/**
	 * The order is relied on: stored(from, to) indexes this array, so 0..3 reads family, style and
	 * size, and 3..5 reads the EXP and ND weights.
	 */
	private static final String[] KEYS = { "worksheetFontFamily", "worksheetFontStyle", "worksheetFontSize", "EC_EXP", "EC_ND" };

	/**
	 * Copied when each test instance is built, before any dialog runs; the weight test compares
	 * the live map with it to prove that a refused OK changed nothing.
	 */
	private final Map<String, Float> weights = new HashMap<String, Float>(CompositePathway.MAP_WEIGHTS);

	@BeforeEach
	public void clear() {
		// Keys are removed rather than set to defaults, so each dialog opens on its own defaults.
		for (String key : KEYS)
			PreferenceManager.getInstance().remove(key);
		// OK stores every weight within 0..1
		for (String code : CompositePathway.MAP_WEIGHTS.keySet())
			PreferenceManager.getInstance().remove("EC_" + code);
	}

	@AfterEach
	public void restore() throws Exception {
		// Editors are closed before the keys go, so nothing open is left using this test's font.
		closeEditors();
		clear();
		// Puts back the value of every code in the snapshot, undoing the session-only weight the
		// weight test sets.
		CompositePathway.MAP_WEIGHTS.putAll(weights);
	}

	@Test
	public void fontIsStoredAndAppliedToTheOpenWorksheet() throws Exception {
		// A worksheet is opened first so the test can see the new font applied to an editor that
		// is already open.
		CSVEditor editor = open(write(Files.createTempDirectory("font").toFile(), "hits.csv", MASTER));
		menu("Worksheet settings", "Worksheet preferences");
		Shell dialog = shell("Worksheet preferences");
		String family = ui(() -> {
			List<Combo> combos = find(dialog, Combo.class);
			Combo families = combos.get(0);
			// a family other than the one shown, so the change is seen
			families.select(families.getSelectionIndex() == 0 ? 1 : 0);
			// Style index 1 is stored as "1" and comes back as SWT.BOLD on the table font.
			combos.get(1).select(1);
			// "14pt" is looked up by its text, so the test does not depend on where it sits in the
			// list.
			combos.get(2).select(combos.get(2).indexOf("14pt"));
			return families.getText();
		});
		pressToClose(dialog, "OK");

		// stored(0, 3) reads back the family, style and size keys, in that order.
		assertEquals(List.of(family, "1", "14pt"), stored(0, 3));
		// kept for the next start
		File settings = new File(Platform.getInstanceLocation().getURL().getFile(),
				".metadata/.plugins/org.eclipse.core.runtime/.settings/com.calvetro.csveditor.prefs");
		// Checks the text of the flushed settings file, not just the in-memory store.
		assertTrue(read(settings).contains("worksheetFontSize=14pt"));
		// Read on the UI thread; a height of 14 follows from "14pt".
		FontData font = ui(() -> editor.getTable().getFont().getFontData()[0]);
		assertEquals(family, font.getName());
		assertEquals(14, font.getHeight());
		assertEquals(SWT.BOLD, font.getStyle());
	}

	@Test
	public void restoredDefaultsAreKeptEvenWhenTheDialogIsCancelled() throws Exception {
		// A non-default size is seeded, so the dialog first shows 24pt and the restore visibly
		// changes it.
		PreferenceManager.getInstance().put("worksheetFontSize", "24pt");
		menu("Worksheet settings", "Worksheet preferences");
		Shell dialog = shell("Worksheet preferences");
		assertEquals("24pt", ui(() -> find(dialog, Combo.class).get(2).getText()));
		press(dialog, "Restore default settings");
		// Polls until the size combo shows the default, instead of reading it right after the
		// press.
		waitFor(() -> "10pt".equals(find(dialog, Combo.class).get(2).getText()));
		pressToClose(dialog, "Cancel");
		String systemFamily = ui(() -> Display.getDefault().getSystemFont().getFontData()[0].getName());
		// Cancel does not undo the restore: the stored values are the system font's family, style
		// "0" and "10pt".
		assertEquals(List.of(systemFamily, "0", "10pt"), stored(0, 3));
	}

	@Test
	public void weightsInRangeAreStoredAndAllWeighTheMetabolicColouring() throws Exception {
		menu("Worksheet settings", "Evidence code weights");
		Shell dialog = shell("Evidence code weights");
		// The dialog object is needed so its private Text fields can be reached by name through
		// field.
		EcWeightDialog weights = dialog(EcWeightDialog.class);
		// typed: a digit after the dot adds its decimal place, so "0.3" then 1 gives 0.31
		Event typed = ui(() -> {
			Event event = new Event();
			event.character = '1';
			event.text = "1";
			((Text) field(weights, "textEXP")).setText("0.3");
			((Text) field(weights, "textEXP")).notifyListeners(SWT.Verify, event);
			return event;
		});
		// doit still true means the Verify listener accepted the keystroke.
		assertTrue(typed.doit);
		ui(() -> {
			((Text) field(weights, "textEXP")).setText("0.25");
			// pasted: typing keeps a value within 0..1
			((Text) field(weights, "textND")).setText("1.5");
		});
		// a cleared field is reported, the dialog stays open and no weight changes
		String ida = ui(() -> ((Text) field(weights, "textIDA")).getText());
		ui(() -> ((Text) field(weights, "textIDA")).setText(""));
		press(dialog, "OK");
		// The error message is the sign that OK was refused; the dialog stays open.
		waitFor(() -> weights.getErrorMessage() != null);
		assertEquals(this.weights, CompositePathway.MAP_WEIGHTS);
		ui(() -> ((Text) field(weights, "textIDA")).setText(ida));
		pressToClose(dialog, "OK");

		// 1.5 is out of the range 0..1: used in this session, not stored
		assertEquals(List.of("0.25", ""), stored(3, 5));
		SequenceEnzyme experimental = enzyme("1.1.1.1", "EXP", "seq1", "seq2");
		SequenceEnzyme noData = enzyme("2.2.2.2", "ND", "seq3");
		new MetabolicPathUtils().assignWeightsAndSort(new ArrayList<SequenceEnzyme>(List.of(experimental, noData)));
		// Worked number: two sequences at 0.25 each give 0.5.
		assertEquals(0.5, experimental.getTotalWeight(), 1e-6);
		// One sequence at the session weight 1.5 gives 1.5, so the unstored weight is still used.
		assertEquals(1.5, noData.getTotalWeight(), 1e-6);
	}

	private static SequenceEnzyme enzyme(String code, String evidenceCodes, String... sequences) {
		SequenceEnzyme enzyme = new SequenceEnzyme(code, new ArrayList<String>(List.of(sequences)));
		enzyme.setEvidenceCodes(evidenceCodes);
		return enzyme;
	}

	/**
	 * A key that was never stored reads as "", so the list always has to - from entries.
	 */
	private static List<String> stored(int from, int to) {
		List<String> values = new ArrayList<String>();
		for (int i = from; i < to; i++)
			values.add(PreferenceManager.getInstance().get(KEYS[i], ""));
		return values;
	}
}
