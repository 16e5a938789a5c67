/*
 * Extends the basic file explorer view for worksheet files. Its context menu gains a new-worksheet
 * entry and an open-worksheet entry. A request to open a file first goes to the base class, and
 * only if that declines are csv and gff files handled here. Such a file either activates an
 * already open CSVEditor whose tab shows the same name, or is passed to the CSV open dialog.
 */
package com.calvetro.csveditor.FileExplorer;

import com.calvetro.csveditor.actions.fileExplorer.FastaWorksheetOpenAction;
import com.calvetro.csveditor.actions.fileExplorer.WorksheetOpenAction;
import com.calvetro.csveditor.dialogs.csvEditor.CsvOpenDialog;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

/** 
 * File explorer for worksheet files.
 **/
public class CsvFileExplorer extends FileExplorerBasic {
	
	public CsvFileExplorer() {
		// Assigns the inherited ID field that other code uses to look this view up.
		ID = "com.calvetro.csveditor.views.CsvFileExplorer";
	}
	
	@Override
	protected void createContextMenu() {
		super.createContextMenu();
		// The base menu must be built first so that menuNew exists when the FASTA worksheet entry
		// is added to it.
		menuNew.add(new FastaWorksheetOpenAction(this));
	}

	protected void insertItemIntoContextMenu() {
		popup.add(new WorksheetOpenAction(this));
	}

	/**
	 * Opens the file represented by {@code fi} in the system editor
	 *
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws PartInitException
	 */
	@Override
	public boolean openSystemEditor(final File fi) throws InvocationTargetException,
			IllegalArgumentException, FileNotFoundException, IOException,
			InterruptedException, PartInitException {
		if (super.openSystemEditor(fi))
			return true;
		String extension = FilenameUtils.getExtension(fi.getName());
		// The extension test ignores case, so "Data.GFF" qualifies; any other extension, gtf
		// included, falls through to return false.
		if (extension.equalsIgnoreCase("csv") || extension.equalsIgnoreCase("gff")) {
			// check if document is already opened
			IEditorReference[] refs = WorkspaceUtils.getEditorReference("com.calvetro.csveditor.editors.CSVEditor");
			if (refs != null) {
				for (IEditorReference r : refs) {
					// Compares only the tab's part name with the bare file name, without folders;
					// the first match is activated and the method returns at once.
					if (r.getPartName().equals(fi.getName())) {
						WorkspaceUtils.activateEditor(r);
						return true;
					}
				}
			}
			// Reached only when no open editor matched; the dialog receives the absolute path.
			CsvOpenDialog dialog = new CsvOpenDialog(getSite().getShell(), fi.getAbsolutePath());
			dialog.open();
			return true;
		}
		return false;
	}

}
