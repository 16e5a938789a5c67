/*
 * Removes the editor's rows at the given model indices as a progress-reporting operation. Each
 * selected row is first logged as a CsvActionRowDelete in the editor's action list. The rows are
 * then removed from the model, highest index first. Finally the table viewer is refreshed and the
 * editor is marked modified on the display thread.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowDelete;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * This runnable remove selected rows from a CSV
 *
 */
public class CsvDeleteRowsRunnable implements IRunnableWithProgress {

    private CSVEditor csvEditor;
    private List<Integer> listSelectedRows;
    private long timestamp;

    public CsvDeleteRowsRunnable(CSVEditor editor, List<Integer> listIndices, long timestamp) {
        this.csvEditor = editor;
        this.listSelectedRows = listIndices;
        this.timestamp = timestamp;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

        try {
            List<List<String>> model = (List<List<String>>) csvEditor.getModel();
            Shell shell = csvEditor.getSite().getShell();
            List<CsvAction> listActions = csvEditor.getListActions();

            monitor.beginTask("Delete rows", listSelectedRows.size());

            // log actions
            if (listSelectedRows.size() == 0) {
                // An empty selection returns here, and the finally block still calls
                // monitor.done().
                return;
            }
            for (int i : listSelectedRows) {
                // The action id is the numeric value of column 1 minus one, e.g. a cell "5" gives
                // 4; a non-numeric cell throws NumberFormatException out of run.
                int id = Integer.parseInt(model.get(i).get(1)) - 1;
                listActions.add(
                        new CsvActionRowDelete(id, model.get(i), timestamp)
                );
            }

            List<String> delRow;
            // Sorting reorders the caller's list in place; ascending order is what lets the
            // backwards loop below reach the highest index first.
            Collections.sort(listSelectedRows);
            // remove from last because of change indices
            for (int i = listSelectedRows.size() - 1; i >= 0; i--) {
                // intValue() selects List.remove(int), removing by position, rather than
                // remove(Object), which would look for an equal element.
                delRow = model.remove(listSelectedRows.get(i).intValue());
                if (delRow == null) {
                    System.out.println("Error borrando fila: " + listSelectedRows.get(i));
                }
                monitor.worked(1);
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

            //refresh table
            shell.getDisplay().syncExec(new Runnable() {
                public void run() {
                    csvEditor.getTableViewer().refresh();
                    csvEditor.setModified(true);
                }
            });

        }
        finally {
            monitor.done();
        }
    }

}
