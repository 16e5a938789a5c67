/*
 * Joins several CSV files into one output file: the master file is copied whole, then each related
 * file is added without its first (header) row. Rows pass one by one from a CsvBufferedReader to a
 * single CsvWriter, which both use the same separator and quote character. Progress counts one
 * unit for the master and one per related file.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csvUtils.CsvBufferedReader;
import com.calvetro.csvUtils.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvAppendWorksheetMultifileRunnable
        implements IRunnableWithProgress {

    private final String TITLE = "Append worksheets";
    private File fileMaster;
    private File[] filesRelated;
    private File fileOutput;
    /**
     * Defaults used by the three-argument constructor, which leaves these fields as set here.
     */
    private char separator = ';';
    private char quotes = '"';

    public CsvAppendWorksheetMultifileRunnable(
            File fileMaster,
            File[] filesRelated,
            File fileOutput,
            char separator,
            char quotes)
    {
        super();
        this.fileMaster = fileMaster;
        this.filesRelated = filesRelated;
        this.fileOutput = fileOutput;
        this.separator = separator;
        this.quotes = quotes;
    }

    // Version with default separator and quotes
    public CsvAppendWorksheetMultifileRunnable(
            File fileMaster,
            File[] filesRelated,
            File fileOutput)
    {
        super();
        this.fileMaster = fileMaster;
        this.filesRelated = filesRelated;
        this.fileOutput = fileOutput;
    }

    @Override
    public void run(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException
    {

        // One unit for the master file plus one per related file, matching the worked(1) calls in
        // appendWorksheets.
        monitor.beginTask(TITLE, 1 + this.filesRelated.length);

        try {
            this.appendWorksheets(monitor);
        } catch (IOException e) {
            e.printStackTrace();
            // IOExceptions are wrapped as InvocationTargetException, the form
            // IRunnableWithProgress callers expect; InterruptedException passes through unchanged.
            throw new InvocationTargetException(e);
        } finally {
            monitor.done();
        }
    }

    private void appendWorksheets(IProgressMonitor monitor)
            throws IOException, InterruptedException
    {
        // Scrive un nuovo file
        CsvWriter writer = new CsvWriter(this.fileOutput, separator, quotes);
        try {
            // Legge il file master
            List<String> row;
            monitor.subTask("Reading master file: " + this.fileMaster.getName());
            // Each reader is closed in its own finally block, so a read error still releases the
            // file before the writer is closed.
            CsvBufferedReader reader = new CsvBufferedReader(fileMaster, separator, quotes);

            // Scrive le righe del master
            try {
                while ((row = reader.readLine()) != null) {
                    writer.write(row);
                }
            } finally {
                reader.close();
            }
            monitor.worked(1);

            // Scrive le righe dei related senza la prima riga (intestazioni)
            for (File fr : this.filesRelated) {
                monitor.subTask("Reading append file: " + fr.getName());
                reader = new CsvBufferedReader(fr, separator, quotes);
                try {
                    // Reads and discards the first row, which is taken to be the header already
                    // written from the master.
                    reader.readLine();
                    while ((row = reader.readLine()) != null) {
                        writer.write(row);
                    }
                } finally {
                    reader.close();
                }
                monitor.worked(1);

                // Controlla se ho premuto "cancel"
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }
        } finally {
            // Chiude lo scrittore
            writer.close();
        }
    }
}
