/*
 * Editor-bound action for choosing an isoform representative for the selected table row. It reads
 * the row's values from the isoform columns and makes sure an isoform file is known, asking the
 * user for one if needed and storing it on the editor. It then has the editor show the
 * multi-isoform selection for that row. If the user cancels the file prompt, nothing is shown.
 */
package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Select isoform representative for the selected row
 */
public class CsvIsoformMultiAction extends Action implements ActionFactory.IWorkbenchAction {

	public static final String		TITLE	= "Select isoform...";

	private CSVEditor csvEditor;

	public CsvIsoformMultiAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}//CsvIsoformMultiAction()

	@Override
	public void run() {
		// getSelectionIndex returns -1 when no row is selected, so any negative value stops the
		// action with a message.
		int selectedIndex = csvEditor.getTable().getSelectionIndex();
		if (selectedIndex < 0) {
			MessageDialog.openInformation(csvEditor.getSite().getShell(), TITLE, "No row selected");
			return;
		}//if
		// When the editor reports no isoform columns, column 1 is added and used as the default.
		List<Integer> isoformColumns = csvEditor.getIsoformColumns();
		if (isoformColumns.size() == 0) {
			isoformColumns.add(1);
		}//if
		// The column list is copied into an int array because showSelectMultiIsoform takes the
		// indices in that form.
		int[] isoformIndices = new int[isoformColumns.size()]; 
		for (int i = 0; i < isoformColumns.size(); i++) {
			isoformIndices[i] = isoformColumns.get(i);
		}//for
		if (isoformColumns.size() > 0) {
			List<String> listSubjects = new ArrayList<String>();
			for (int ii : isoformColumns) {
				// Isoform column indices are offset by 2 to get table columns: isoform column 1
				// reads the text of table column 3 in the selected row.
				listSubjects.add(csvEditor.getTable().getItem(selectedIndex).getText(ii + 2));
			}//for
	
			File isoformFile = csvEditor.getIsoformFile();
			// An isoform file already set on the editor is reused if it still exists; otherwise
			// the user is asked, and the choice is saved on the editor so later runs skip the
			// prompt.
			if ((isoformFile == null) || ((!isoformFile.isFile()))) {
				try {
					isoformFile = selectIsoformFile();
					csvEditor.setIsoformFile(isoformFile);
				} catch (FileNotSelectedException e) {
					// A cancelled prompt leaves the file null, which skips the display below.
					isoformFile = null;
				}//try
			}//if
	
			// This check runs again because the chosen path may not point to an existing regular
			// file.
			if ((isoformFile != null) && (isoformFile.isFile())) {
				csvEditor.showSelectMultiIsoform(selectedIndex, listSubjects.toArray(new String[listSubjects.size()]),
						isoformIndices);
			}//if
		} else {
			MessageDialog.openInformation(csvEditor.getSite().getShell(), TITLE, "Isoform colum not specified");
		}//if
	}//run()

	/**
	 * Opens a file-open dialog starting in the CSV file's folder when the editor has one. It
	 * returns the chosen path as a File and throws FileNotSelectedException when the dialog
	 * returns null on cancel.
	 */
	private File selectIsoformFile() throws FileNotSelectedException {
		FileDialog dialog = new FileDialog(csvEditor.getSite().getShell(), SWT.OPEN);
		File csvFile = csvEditor.getCsvFile();
		if (csvFile != null) {
			dialog.setFilterPath(csvFile.getParent());
		}//if
		String res = dialog.open();
		if (res != null) {
			return new File(res);
		} else {
			throw new FileNotSelectedException();
		}//if
	}//selectIsoformFile()

	
	/**
	 * Checked exception used only to signal that the file dialog was cancelled.
	 */
	class FileNotSelectedException extends Exception {
		private static final long	serialVersionUID	= 1L;
	}//FileNotSelectedException

	public void dispose() {
	}//dispose()

}//CsvIsoformMultiAction()
