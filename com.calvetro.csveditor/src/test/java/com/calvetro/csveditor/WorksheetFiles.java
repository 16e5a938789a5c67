package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.editors.CSVEditorInput;
import com.calvetro.e3utils.WorkspaceUtils;

/**
 * Test support for the worksheet jobs: files written by the test, the worksheet opened as File ›
 * Open does, its model and columns, and the dialogs the jobs open.
 */
public class WorksheetFiles {

	/** A worksheet of three rows: names seq1..seq3, categories A, B, A and scores 10, 20, 30. */
	static final String MASTER = "\"Name\";\"Category\";\"Score\"\n\"seq1\";\"A\";\"10\"\n\"seq2\";\"B\";\"20\"\n\"seq3\";\"A\";\"30\"\n";

	public static File write(File folder, String name, String text) throws Exception {
		folder.mkdirs();
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** Opens the worksheet in the editor with separator ';' and quotes '"'. */
	public static CSVEditor open(File worksheet) throws Exception {
		return ui(() -> {
			CSVEditorInput input = new CSVEditorInput(worksheet, ';', '"', true, false);
			input.setMultiHit(false);
			return (CSVEditor) WorkspaceUtils.openEditor(input, CSVEditor.ID);
		});
	}

	public static void closeEditors() throws Exception {
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
	}

	/** Runs the code on the UI thread without waiting for it, as a menu entry does. */
	static void later(UiCode code) {
		Display.getDefault().asyncExec(() -> {
			try {
				code.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Waits for the visible dialog of the given class and returns it. */
	@SuppressWarnings("unchecked")
	static <T> T dialog(Class<T> type) throws Exception {
		AtomicReference<Object> found = new AtomicReference<Object>();
		waitFor(() -> {
			for (Shell shell : Display.getDefault().getShells())
				if (shell.isVisible() && type.isInstance(shell.getData()))
					found.set(shell.getData());
			return found.get() != null;
		});
		return (T) found.get();
	}

	/** A private field of the dialog (widgets the user would fill in). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	/** The editor's rows: check cell, row number, then the data cells. */
	@SuppressWarnings("unchecked")
	static List<List<String>> model(CSVEditor editor) {
		return (List<List<String>>) editor.getModel();
	}

	/** The cells of one column of the model (0 the check cell, 1 the row number, 2 the first data column). */
	static List<String> column(CSVEditor editor, int index) {
		List<String> cells = new ArrayList<String>();
		for (List<String> row : model(editor))
			cells.add(row.get(index));
		return cells;
	}

	/** The names of the data columns. */
	static List<String> columns(CSVEditor editor) throws Exception {
		return ui(() -> editor.getEditorUtils2().getColumnNamesAsList(true, false, false));
	}
}
