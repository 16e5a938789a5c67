/*
 * Opens the first file selected in the file explorer as a FASTA worksheet. The file is first
 * parsed with FASTAReader only to check that it holds at least one record. A missing, unreadable,
 * unparseable or empty file gets a warning dialog and stops the action. Only a file that passes
 * gets a CSVFastaOpenDialog, which is given its absolute path.
 */
package com.calvetro.csveditor.actions.fileExplorer;

import com.calvetro.csveditor.dialogs.csvEditor.CSVFastaOpenDialog;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.io.FASTAReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.actions.ActionFactory;

public class FastaWorksheetOpenAction extends Action implements ActionFactory.IWorkbenchAction {

	private FileExplorerBasic fileExplorer;

	public FastaWorksheetOpenAction(FileExplorerBasic fileExplorer) {
		setText("Open database as worksheet");
		this.fileExplorer = fileExplorer;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void run() {
		// A null array and an empty array are both treated as no selection.
		File[] selectedFiles = fileExplorer.getSelectedFiles();
		if (selectedFiles == null || selectedFiles.length == 0) {
			MessageDialog.openWarning(fileExplorer.getSite().getShell(), "Open database as worksheet",
					"No fasta file selected");
			return;
		}
		// Only the first selected file is used; any further selection is ignored.
		File fastaFile = selectedFiles[0];
		FASTAReader fastaReader = null;
		try {
			fastaReader = new FASTAReader(fastaFile);
			// parse() runs before getFastaRecords() is read, so the record count reflects the
			// parsed file.
			fastaReader.parse();
			// A file that parses to zero records is rejected with a warning and no dialog is
			// opened.
			if (fastaReader.getFastaRecords().size() == 0) {
				MessageDialog.openWarning(fileExplorer.getSite().getShell(), "Open worksheet",
						"FASTA file not selected");
				return;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			MessageDialog.openWarning(fileExplorer.getSite().getShell(), "Open worksheet",
					"FASTA file could not be found");
			return;
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openWarning(fileExplorer.getSite().getShell(), "Open worksheet",
					"FASTA file could not be read");
			return;
		} catch (FastaReaderNotParsedException e) {
			e.printStackTrace();
			MessageDialog.openWarning(fileExplorer.getSite().getShell(), "Open worksheet",
					"FASTA file could not be parsed");
			return;
		}

		// The dialog receives the absolute path rather than the parsed records.
		CSVFastaOpenDialog dialog = new CSVFastaOpenDialog(fileExplorer.getSite().getShell(),
				fastaFile.getAbsolutePath());
		// The dialog's return code is not checked, so this action does nothing further after the
		// dialog closes.
		dialog.open();
	}
}
