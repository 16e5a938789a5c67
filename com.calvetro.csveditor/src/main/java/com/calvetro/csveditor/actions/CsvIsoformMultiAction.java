package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * CSV select isoform action
 * 
 * 
 */
public class CsvIsoformMultiAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String TITLE = "Select isoform...";

	/**
	 * Creates a new action
	 */
	public CsvIsoformMultiAction() {
		setText(TITLE);
	}

	/**
	 * Runs the action.
	 */
	@Override
	public void run() {
		CSVEditor csvEditor = (CSVEditor) WorkspaceUtils.getActiveEditor();
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		// A selected row is a precondition. With none, SWT returns -1 here, and getItem below does
		// not accept that index.
		int selectedIndex = csvEditor.getTable().getSelectionIndex();
		List<Integer> isoformColumns = csvEditor.getIsoformColumns();
		// The column indices are copied into an int array because showSelectMultiIsoform takes
		// int[].
		int isoformIndices[] = new int[isoformColumns.size()];
		for (int i = 0; i < isoformColumns.size(); i++) {
			isoformIndices[i] = isoformColumns.get(i);
		}

		if (isoformColumns.size() > 0) {
			int isoformColumn = isoformColumns.get(0);
			if (selectedIndex < 0) {
				return;
			}
			List<String> listSubjects = new ArrayList<String>();
			for (int ii : isoformColumns) {
				// Table columns are offset by two from the isoform column indices. For example,
				// isoform column 3 is read from table column 5.
				listSubjects.add(csvEditor.getTable().getItem(selectedIndex).getText(ii + 2));
			}
			File isoformFile = csvEditor.getIsoformFile();
			// A missing stored file, or one that is no longer a regular file, triggers a new
			// prompt.
			if (isoformFile == null || !isoformFile.isFile()) {
				try {
					isoformFile = selectIsoformFile(csvEditor);
					// The chosen file is stored so later runs skip the prompt while it remains a
					// regular file.
					csvEditor.setIsoformFile(isoformFile);
				} catch (FileNotSelectedException e) {
					// A cancelled prompt leaves nothing to show, and no file is stored.
					isoformFile = null;
				}
			}
			if (isoformFile != null && isoformFile.isFile()) {
				csvEditor.showSelectMultiIsoform(selectedIndex, listSubjects.toArray(new String[listSubjects.size()]), isoformIndices);
			}
		} else {
			MessageDialog.openInformation(csvEditor.getSite().getShell(), TITLE, "Isoform colum not specified");
		}
	}

	/**
	 * Opens in the CSV file's directory when there is one. Never returns null: a cancelled dialog
	 * throws FileNotSelectedException.
	 */
	private File selectIsoformFile(CSVEditor csvEditor) throws FileNotSelectedException {
		FileDialog dialog = new FileDialog(csvEditor.getSite().getShell(), SWT.OPEN);
		File csvFile = csvEditor.getCsvFile();
		if (csvFile != null) {
			dialog.setFilterPath(csvFile.getParent());
		}
		String res = dialog.open();
		if (res != null) {
			return new File(res);
		}
		throw new FileNotSelectedException();
	}

	@Override
	public void dispose() {
	}

	/**
	 * Signals that the file dialog was closed without a choice.
	 */
	@SuppressWarnings("serial")
	class FileNotSelectedException extends Exception {}

}
