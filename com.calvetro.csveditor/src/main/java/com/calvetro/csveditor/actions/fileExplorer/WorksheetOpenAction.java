/*
 * Action from the file explorer that opens each selected csv or gff file in the CSV editor. For
 * every file it first looks through the open editors with that editor id. A file whose name
 * matches an editor's part name activates that editor; any other file gets a CsvOpenDialog with
 * its absolute path. A null or empty selection stops the action with a single warning.
 */
package com.calvetro.csveditor.actions.fileExplorer;

import com.calvetro.csveditor.dialogs.csvEditor.CsvOpenDialog;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.actions.ActionFactory;

public class WorksheetOpenAction extends Action implements ActionFactory.IWorkbenchAction {

    private FileExplorerBasic fileExplorer;

    public WorksheetOpenAction(FileExplorerBasic fileExplorer) {
        setText("Open worksheet file");
        this.fileExplorer = fileExplorer;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void run() {
        File[] selectedFiles = fileExplorer.getSelectedFiles();
        boolean notYetOpen = true;
        if (selectedFiles == null || selectedFiles.length == 0) {
            MessageDialog.openWarning(fileExplorer.getSite().getShell(), "Open worksheet",
                    "No csv worksheet file selected");
            return;
        }

        else {
            for (File csvFile : selectedFiles) {
                // The flag is reset for each file, so an earlier match does not keep later files
                // from opening.
                notYetOpen = true;
                // Only csv and gff extensions pass, compared case-sensitively; any other file is
                // skipped with a warning and the loop moves on to the next file.
                if (!FilenameUtils.getExtension(csvFile.getName()).equals("csv")
                        && !FilenameUtils.getExtension(csvFile.getName()).equals("gff")) {
                    MessageDialog.openWarning(fileExplorer.getSite().getShell(), "Open worksheet",
                            "No csv worksheet file selected");

                    continue;
                }
                IEditorReference[] refs = WorkspaceUtils
                        .getEditorReference("com.calvetro.csveditor.editors.CSVEditor");
                // When no editor reference array comes back, the file counts as not open.
                if (refs != null) {
                    // The loop does not stop at a match, so every editor with that part name is
                    // activated in turn. Matching uses the bare file name only, not its folder.
                    for (IEditorReference r : refs) {
                        if (r.getPartName().equals(csvFile.getName())) {
                            System.out.println("File is already open");
                            WorkspaceUtils.activateEditor(r);
                            notYetOpen = false;
                        }
                    }
                }
                if (notYetOpen) {
                    CsvOpenDialog dialog = new CsvOpenDialog(fileExplorer.getSite().getShell(), csvFile.getAbsolutePath());
                    dialog.open();
                }
            }
        }
    }

}
