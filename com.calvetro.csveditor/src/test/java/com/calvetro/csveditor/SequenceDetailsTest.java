/*
 * Opens the three-row master worksheet and runs the sequence details action on its second row. It
 * then checks that the Sequence view's text fields show that row, that Update writes an edited
 * field into the editor's model and marks the editor dirty, and that undo by timestamp restores
 * the value.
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.csvEditor.CsvSequenceDetailAction;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.views.SequenceView;
import com.calvetro.e3utils.WorkspaceUtils;

/**
 * Rows › View sequence details: the Sequence view shows the selected row, Update writes the
 * edited fields back and Undo takes them back.
 */
public class SequenceDetailsTest {

	@AfterEach
	public void close() throws Exception {
		closeEditors();
	}

	@Test
	public void updateWritesTheEditedFieldAndUndoRestoresIt() throws Exception {
		File folder = Files.createTempDirectory("details").toFile();
		CSVEditor editor = open(write(folder, "hits.csv", MASTER));
		ui(() -> {
			// Index 1 is seq2, whose name, category and score the fields must show.
			editor.getTable().setSelection(1);
			new CsvSequenceDetailAction(editor).run();
		});
		SequenceView view = ui(() -> (SequenceView) WorkspaceUtils.findView(SequenceView.ID));
		List<Text> fields = field(view, "textNames");
		assertEquals(List.of("seq2", "B", "20"), ui(() -> List.of(fields.get(0).getText(), fields.get(1).getText(), fields.get(2).getText())));

		ui(() -> {
			fields.get(2).setText("99");
			((Button) field(view, "buttonUpdate")).notifyListeners(SWT.Selection, new Event());
		});
		// Index 4 is Score, after the check cell, row number, Name and Category. The later
		// assertion reads this same list, so it passes only if undo changes the row in place.
		List<String> row = model(editor).get(1);
		assertEquals("99", row.get(4));
		assertTrue(editor.isDirty());

		ui(() -> editor.undoByTimestamp());
		assertEquals("20", row.get(4));
	}
}
