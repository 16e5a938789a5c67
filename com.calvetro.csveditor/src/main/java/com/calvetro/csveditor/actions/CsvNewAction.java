/*
 * Lets the user choose a save path, creates an empty worksheet file there, parses it to count its
 * lines, and opens it in the CSV editor before refreshing the worksheet file explorer. Before
 * opening, the line count is weighed against the initial heap size reported by
 * DetectAppParameters, and a memory warning dialog can cancel the open. Any exception in this
 * sequence is shown in an error dialog and printed.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csvUtils.CSVUtils2;
import com.calvetro.csveditor.FileExplorer.CsvFileExplorer;
import com.calvetro.csveditor.dialogs.MemoryDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.editors.CSVEditorInput;
import com.calvetro.e3utils.DetectAppParameters;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.utils.IPrefs;
import com.calvetro.utils.PreferenceManager;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for opening a new worksheet
 **/
public class CsvNewAction extends Action implements ActionFactory.IWorkbenchAction {

	/** Action title */
	public final static String TITLE = "New worksheet...";

	public CsvNewAction() {
		setText(TITLE);
	}

	@Override
	public void run() {
		IPrefs prefs = PreferenceManager.getInstance();
		final String[] filterExtensions = new String[] { "*.csv", "*.*" };
		final String[] filterNames = new String[] { ".csv (Comma separated value files", "*.* (All files)" };
		FileDialog dialog = new FileDialog(WorkspaceUtils.getShell(), SWT.SAVE | SWT.SINGLE);
		dialog.setText("Create new worksheet file");
		// Starts in the folder stored under the "workspace" preference, or an empty path when none
		// is set.
		dialog.setFilterPath(prefs.get("workspace", ""));
		dialog.setFilterExtensions(filterExtensions);
		dialog.setFilterNames(filterNames);
		String res = dialog.open();
		if (res == null)
			return;

		try {
			// Only a lowercase ".csv" ending is recognised, so both "data" and "data.CSV" get
			// ".csv" appended.
			if (!res.endsWith(".csv")) {
				res += ".csv";
			}
			// The file is created before CSVUtils2 parses it, because the parse reads that file.
			CSVEditor.createEmptyDocument(new File(res));
			CSVUtils2 csvUtils = CSVUtils2.createNewUtils(new File(res), true);
			csvUtils.parse();
			
			File inputFile = new File(res);
			if (!inputFile.exists() || !inputFile.canRead()) {
				return;
			}
			CSVEditorInput input = null;
			int lineCount = csvUtils.getLineCount();
			DetectAppParameters dap = new DetectAppParameters();
			boolean showMemoryDialog = false;
			// The tiers are tested from the largest line count down, and the first match decides.
			// For example, 60000 lines with Xms 1500 fails the first test (60000 is not above
			// 80000) but meets the second (60000 > 50000 and 1500 < 2000), so the dialog is shown.
			if (lineCount > 80000 && dap.getXms() < 3000) {
				showMemoryDialog = true;
			} else if (lineCount > 50000 && dap.getXms() < 2000) {
				showMemoryDialog = true;
			} else if (lineCount > 30000 && dap.getXms() < 1000) {
				showMemoryDialog = true;
			} else if (lineCount > 10000 && dap.getXms() < 512) {
				showMemoryDialog = true;
			}
			if (showMemoryDialog) {
				MemoryDialog dialogMemory = new MemoryDialog(WorkspaceUtils.getShell(), dap.getXms(), lineCount);
				// Cancelling stops before the editor opens; the file created above stays on disk.
				if (dialogMemory.open() == Window.CANCEL)
					return;
				dialogMemory.close();
			}
			// Opens with ';' as delimiter and '"' as quote character, whichever filter was chosen,
			// and with multi-hit mode switched off.
			input = new CSVEditorInput(inputFile, ';', '"', true, false);
			input.setMultiHit(false);
			input.setMultiHitFile(null);
			WorkspaceUtils.openEditor(input, "com.calvetro.csveditor.editors.CSVEditor");
			((CsvFileExplorer) WorkspaceUtils.findView(CsvFileExplorer.ID)).updateInput();
		} catch (final Exception e) {
			// Also catches failures from the view lookup, cast and refresh on the line above.
			MessageDialog.openError(WorkspaceUtils.getShell(), "Open worksheet",
					"Failed opening worksheet:\n" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void dispose() {
	}
}
