/*
 * Appends the rows of a CSV file on disk to the end of the editor's in-memory model list. The file
 * is parsed with CSVUtils2, and its rows are added one by one in file order, with progress
 * reported in about one percent steps out of 100 units. Cancelling stops the loop, but rows
 * already appended stay in the model.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csvUtils.CSVUtils2;
import com.calvetro.csveditor.editors.CSVEditor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvAppendWorksheetRunnable
        implements IRunnableWithProgress {

    private final String TITLE = "Append worksheet";

    // input
    private List<List<String>> model;
    private String importWorksheet;

    public static void main(String[] args) {}

    // Version with parameters
    @SuppressWarnings("unchecked")
    public CsvAppendWorksheetRunnable(CSVEditor csvEditor, String importWorksheet) {
        this.importWorksheet = importWorksheet;
        // The cast needs getModel to return an ArrayList, or the constructor throws
        // ClassCastException; the list is kept by reference, so appends change the editor's model
        // directly.
        this.model = (ArrayList<List<String>>) csvEditor.getModel();
    }

    @Override
    public void run(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException
    {
        this.appendWorksheet(this.importWorksheet, monitor);
    }

    /**
     * Append table to the current worksheet
     * 
     * @param importWorksheet
     * @param monitor
     */
    public void appendWorksheet(String importWorksheet, IProgressMonitor monitor)
            throws InterruptedException, InvocationTargetException
    {

        // Number format for progress messages
        NumberFormat nf = NumberFormat.getInstance();

        // Tabella da inserire in coda/append
        CSVUtils2 csvUtils;
        try {
            csvUtils = CSVUtils2.createNewUtils(new File(importWorksheet), true);
            csvUtils.parse();
            List<List<String>> importModel = csvUtils.getModel(true, false);

            // Progress bar appending
            int modelSize = importModel.size();
            // For example 5,000 rows give a step of 50, so one of the 100 units is reported every
            // 50 rows; with 100 rows or fewer the step stays 100 and at most one update is shown.
            int stepSize = 100;
            if (modelSize > 100) {
                stepSize = modelSize / 100;
            }

            int countAppended = 0;

            // The task is sized at a fixed 100 units, to match the percentage-style steps below.
            monitor.beginTask(this.TITLE, 100);

            // Append table to current worksheet
            for (List<String> row : importModel) {
                // Add row
                model.add(row);

                // Progress bar
                countAppended++;
                if (countAppended % stepSize == 0) {
                    monitor.subTask("Imported " + nf.format(countAppended) + " of " + nf.format(modelSize) + " rows.");
                    monitor.worked(1);
                }

                // Are you pressed 'cancel'?
                if (monitor.isCanceled()) {
                    // Nothing is undone: rows added before the cancel stay in the model.
                    throw new InterruptedException();
                }
            }
        } catch (InterruptedException ex) {
            // InterruptedException is caught first so a cancel reaches the caller as is, instead
            // of being wrapped by the general handler below.
            throw ex;
        } catch (Exception ex) {
            // Parse errors and any other failure reach the caller wrapped in
            // InvocationTargetException.
            throw new InvocationTargetException(ex);
        } finally {
            monitor.done();
        }
    }
}
