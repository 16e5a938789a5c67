/*
 * Writes the editor's model to a delimited text file from a JFace progress runnable, either as the
 * whole table or as a chosen set of rows and columns. The constructors capture the header names,
 * and run picks saveSelection when both index lists are given and saveAll otherwise. Both paths
 * open one BufferedWriter held in a field, write the editor comments, then a header line, then one
 * line per row. Each line is built by the rowToString overloads, which wrap each value in the
 * delimiter and put the separator between values. Cancellation is checked after each row, and the
 * writer is closed and the monitor finished in finally blocks.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.editors.CSVEditorInput;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CSVEditorSaveDocumentRunnable
        implements IRunnableWithProgress {

    private CSVEditor csvEditor;
    private File outputFile;
    private DecimalFormat decimalFormat = new DecimalFormat("###,###");
    private char separator;
    private char delimiter;

    private int[] columnOrder; // indice col tabella -> indice col editor (nascosto)
    /**
     * Column names read once at construction; both save paths write them as the header line.
     */
    private String[] header;

    @SuppressWarnings("unused")
    private String multihitFile;
    /**
     * Model column indices to write; together with listRowIndices it selects the saveSelection
     * path when both are non-null.
     */
    private List<Integer> listColumnIndices;
    /**
     * Model row indices to write, in list order; its size becomes the number of progress units in
     * saveSelection.
     */
    private List<Integer> listRowIndices;

    // Save the whole table
    public CSVEditorSaveDocumentRunnable(CSVEditor csvEditor,
            File outputFile, char separator, char delimiter) {
        super();
        this.csvEditor = csvEditor;
        this.outputFile = outputFile;
        this.separator = separator;
        this.delimiter = delimiter;

        this.columnOrder = csvEditor.getTable().getColumnOrder();
        // Header names are fixed here, so columns renamed after the runnable is built are saved
        // with their old names.
        this.header = csvEditor.getEditorUtils2()
                .getColumnNamesAsArray(true, false, false);

        if (csvEditor.isMultiHit()) {
            this.multihitFile = ((CSVEditorInput) csvEditor.getEditorInput())
                    .getMultiHitFile().getAbsolutePath();
        }
    }

    // Includes list of colums and rows for parziale selection.
    public CSVEditorSaveDocumentRunnable(CSVEditor csvEditor,
            File outputFile, char separator, char delimiter,
            List<Integer> listColumnIndices, List<Integer> listRowIndices) {
        super();
        this.csvEditor = csvEditor;
        this.outputFile = outputFile;
        this.separator = separator;
        this.delimiter = delimiter;
        this.listColumnIndices = listColumnIndices;
        this.listRowIndices = listRowIndices;

        this.columnOrder = csvEditor.getTable().getColumnOrder(); // indice col vista tabella -> indice col editor (nascosto)
        this.header = csvEditor.getEditorUtils2()
                .getColumnNamesAsArray(true, false, false);

        if (csvEditor.isMultiHit()) {
            this.multihitFile = ((CSVEditorInput) csvEditor.getEditorInput())
                    .getMultiHitFile().getAbsolutePath();
        }
    }

    @Override
    public void run(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {
        // Both lists must be set for a partial save; if either is null the whole model is written
        // by saveAll.
        if (listColumnIndices != null && listRowIndices != null) {
            saveSelection(monitor);
        } else {
            try {
                saveAll(monitor);
            } catch (Exception ex) {
                // Rethrowing the caught Exception still compiles because saveAll can only throw
                // the declared checked exceptions or unchecked ones, so callers see the original
                // exception after its trace is printed.
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Shared by saveAll, saveSelection and the helpers they call; each save opens a new writer
     * here and closes it in its own finally block.
     */
    private BufferedWriter writer;
    /**
     * Filled on the UI thread inside saveAll's syncExec, then read by the worker thread once
     * syncExec returns.
     */
    private int[] outColumnIndices;

    @SuppressWarnings("unchecked")
    private void saveAll(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException
    {
        try {
            // FileWriter truncates an existing file and uses the platform default charset.
            this.writer = new BufferedWriter(new FileWriter(outputFile));
            try {
                // Modello
                List<List<String>> model = (List<List<String>>) csvEditor.getModel();
                int modelSize = model.size();
                // One tenth of the row count; for example 250 rows give a step of 25, so progress
                // advances by 25 and reports 10%, 20% and so on every 25 rows. Fewer than 10 rows
                // give a step of 0, which turns the updates off.
                int stepSize = modelSize / 10;

                // Progress bar
                monitor.beginTask("Save worksheet", modelSize);

                // Commenti
                String comments = csvEditor.getComments(false);
                if (comments != null && comments.length() > 0) {
                    // Comments are trimmed so a trailing newline in them does not add a blank line
                    // before the header.
                    writer.append(comments.trim());
                    writer.newLine();
                }

                // Intestazioni
                monitor.subTask("Writing headers");

                // The header is written in full, while data rows below skip model columns 0 and 1.
                writer.append(this.rowToString(this.header));
                writer.newLine();

                // Tutte le righe in ordine naturale
                List<String> row;
                int counter = 1, stepCounter = 0;
                // Column indices come from the editor on the display thread; syncExec blocks until
                // they are set, so outColumnIndices is ready before the loop reads it.
                csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        // ordine delle colonne (dal modello)
                        outColumnIndices = csvEditor.getEditorUtils2()
                                .getColumnIndicesAsArray(header);
                    }
                });

                Iterator<List<String>> iterator = model.iterator();
                while (iterator.hasNext()) {
                    row = iterator.next();

                    // Passing true drops model columns 0 and 1 from every data row.
                    writer.append(this.rowToString(row, outColumnIndices, true));
                    writer.newLine();

                    // counter starts at 1, so the first step is reported after exactly stepSize
                    // rows.
                    if (stepSize > 0 && counter % stepSize == 0) { // 10%
                        stepCounter++;
                        monitor.worked(stepSize);
                        monitor.subTask("Writing " + (stepCounter * 10) + "%");
                    }
                    counter++;

                    // Controlla se escono
                    if (monitor.isCanceled()) {
                        // Raised after the current row is written, so a cancelled save leaves the
                        // rows written so far in the file once finally closes the writer.
                        throw new InterruptedException();
                    }
                }
            } finally {
                writer.close();
                monitor.done();
            }
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void saveSelection(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException
    {
        try {
            this.writer = new BufferedWriter(new FileWriter(outputFile));
            try {
                // Modello del documento
                List<List<String>> model = (List<List<String>>) csvEditor.getModel();
                // When a row selection is given, progress counts selected rows rather than all
                // model rows.
                int taskUnits = model.size();
                if (listRowIndices != null) {
                    taskUnits = listRowIndices.size();
                }

                // Progress bar
                monitor.beginTask("Save worksheet", taskUnits);

                // Commenti
                String comments = csvEditor.getComments(false);
                if (comments != null && comments.length() > 0) {
                    writer.append(comments.trim());
                    writer.newLine();
                }

                // Intestazioni colonne
                monitor.subTask("Writing headers");
                // Header names are written unlike data rows: columns 0 and 1 are not skipped here.
                saveHeaders();

                // Salva il contenuto della tabella.
                monitor.subTask("Writing rows");
                // Rows are written in the order given by listRowIndices, and each selected row is
                // reported as one unit of work.
                saveModel(model, monitor, taskUnits);

                monitor.subTask("Finished.");
            } finally {
                writer.close();
                monitor.done();
            }
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
    }

    private void saveHeaders() throws IOException
    {
        // listColumnIndices index into the header array, so they must be valid positions in it.
        if (listColumnIndices != null) {
            writer.append(this.rowToString(this.header, listColumnIndices, false));
        } else {
            writer.append(this.rowToString(this.header));
        }
        writer.newLine();
    }

    private void saveModel(List<List<String>> model,
            IProgressMonitor monitor, int taskUnits)
                    throws IOException, InterruptedException
    {
        // progress bar
        int counter = 1;

        // Save only rows and columns specfied in listColumnIndexes and listRowIndexes
        if (listRowIndices != null) {
            // Each r is a model index; an index beyond the model makes model.get throw
            // IndexOutOfBoundsException.
            for (int r : listRowIndices) {
                writer.append(this.rowToString(
                        model.get(r), listColumnIndices, true));
                writer.newLine();

                // One unit per row matches taskUnits as set in saveSelection.
                monitor.worked(1);
                monitor.subTask(
                        "Writing " + decimalFormat.format(counter++) + " row of "
                                + decimalFormat.format(taskUnits) + " total rows");

                // Controlla se ho premuto "cancel"
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }
        }
        // Save all rows from model
        else {
            // Tutte le righe
            for (List<String> row : model) {
                // The whole model is walked in natural order with the same column selection.
                writer.append(this.rowToString(
                        row, listColumnIndices, true));
                writer.newLine();

                monitor.worked(1);
                monitor.subTask(
                        "Writing " + decimalFormat.format(counter++) + " row of "
                                + decimalFormat.format(taskUnits) + " total rows");

                // Controlla se ho premuto "cancel"
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }
        }
    }

    /* Includes separator and delimiter characters */
    private String rowToString(String[] row) 
    {
        // The array is copied into a list so the List-based overload can do the joining.
        return this.rowToString(new ArrayList<String>(Arrays.asList(row)));
    }

    private String rowToString(List<String> row)
    {
        StringBuilder builder = new StringBuilder();
        // Every value but the last gets the delimiter on both sides and is followed by the
        // separator; for example, with delimiter '"' and separator ';', [a, b] becomes "a";"b".
        for (int i = 0; i < row.size() - 1; i++) {
            builder.append(delimiter);
            builder.append(row.get(i));
            builder.append(delimiter);
            builder.append(separator); // separatore tra un valore e il precedente
        }
        // ultimo elemento non termina col separator
        builder.append(delimiter);
        // The row must hold at least one value; an empty row makes row.get(-1) throw.
        builder.append(row.get(row.size() - 1));
        builder.append(delimiter);

        return builder.toString();
    }

    /*
     * Converts a row to a string appending field delimitators and the separator
     * character between adiacent values.
     */
    private String rowToString(String[] row, List<Integer> listColumnIndices,
            boolean skipFirstColumns)
    {
        return this.rowToString(new ArrayList<String>(Arrays.asList(row)),
                listColumnIndices, skipFirstColumns);
    }

    /*
     * Converts a row to a string appending field delimitators and the separator
     * character between adiacent values.
     */
    private String rowToString(List<String> row, int[] listColumnIndices,
            boolean skipFirstColumns)
    {
        // Boxes the int array into a list so the List-based overload can do the work.
        List<Integer> listColumns = new ArrayList<Integer>(listColumnIndices.length);
        for (int i : listColumnIndices) {
            listColumns.add(i);
        }
        return this.rowToString(row, listColumns, skipFirstColumns);
    }

    private String rowToString(List<String> row, List<Integer> listColumnIndices,
            boolean skipFirstColumns)
    {
        StringBuilder builder = new StringBuilder();
        // Values are taken at the given model indices in list order, so [3, 2] writes column 3
        // before column 2.
        for (int i = 0; i < (listColumnIndices.size() - 1); i++) {
            int co = listColumnIndices.get(i);

            // With skipFirstColumns, indices 0 and 1 are left out entirely; for example [0, 1, 2,
            // 3] gives "c2";"c3".
            if (skipFirstColumns) {
                // salva tutte le colonne tranne la 1 e 2 che possono contenere i commenti
                // che sono indipendenti dalla colonna (es: 4 righe rossi di commento)
                if (co != 0 && co != 1) {
                    builder.append(delimiter);
                    builder.append(row.get(co));
                    builder.append(delimiter);
                    builder.append(separator); // separatore tra un valore e il precedente
                }
            } else {
                builder.append(delimiter);
                builder.append(row.get(co));
                builder.append(delimiter);
                builder.append(separator); // separatore tra un valore e il precedente
            }
        }

        // ultimo elemento non termina col separator
        int co = listColumnIndices.get(listColumnIndices.size() - 1);
        if (skipFirstColumns) {
            if (co != 0 && co != 1) {
                builder.append(delimiter);
                builder.append(row.get(co));
                builder.append(delimiter);
            }
        } else {
            builder.append(delimiter);
            builder.append(row.get(co));
            builder.append(delimiter);
        }

        return builder.toString();
    }
}
