/*
 * Runs AddGOsToCSV on each input file as an Eclipse IRunnableWithProgress, with column indices
 * given directly by the caller. Each result is written into outputFolder under the name basename +
 * "_with_go." + extension.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.utils.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SearchGoHTTPRunnable2 implements IRunnableWithProgress {

    private final String NULLSTRING = "--UD--";

    public static final int FILE_NOT_FOUND = -1;
    private File[] inputFiles;
    private File outputFolder;
    private List<String> row;
    private NumberFormat nf = NumberFormat.getInstance();
    private int startColumn;
    private int columnGi = -1;
    private int columnAccession = -1;
    private int columnSubject = -1;
    int lineCount;

    /**
     * Pass -1 for any column the file does not have; AddGOsToCSV treats negative indices as
     * absent.
     */
    public SearchGoHTTPRunnable2(File[] inputFiles, File outputFolder, int startColumn, int columnGi, int columnAccession, int columnSubject, int lineCount) {
        this.inputFiles = inputFiles;
        this.outputFolder = outputFolder;
        this.startColumn = startColumn;
        this.columnGi = columnGi;
        this.columnAccession = columnAccession;
        this.columnSubject = columnSubject;
        this.lineCount = lineCount;

    }

    /**
     * Several files give one progress unit per file, each run with a NullProgressMonitor, and
     * cancellation is checked between files. A single file gets the monitor with 100 units, which
     * AddGOsToCSV ticks as rows are read. IOException is wrapped in InvocationTargetException.
     */
    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        if (inputFiles.length != 1) {
            monitor.beginTask("Add GOs", inputFiles.length);
            for (int i = 0; i < inputFiles.length; i++) {
                monitor.subTask("Reading file: " + inputFiles[i].getName());
                try {
                    searchInFile(inputFiles[i], new NullProgressMonitor());
                } catch (IOException e) {
                    throw new InvocationTargetException(e);
                }
                monitor.worked(1);
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }
        } else {
            try {
                monitor.beginTask("Add GOs", 100);
                searchInFile(inputFiles[0], monitor);
            } catch (IOException e) {
                throw new InvocationTargetException(e);
            }
        }
        monitor.done();
    }

    /**
     * Builds a new AddGOsToCSV for each file, so GO-to-enzyme cache contents do not carry over
     * from one file to the next.
     */
    private void searchInFile(File csvFile, IProgressMonitor monitor) throws IOException, InterruptedException {
        String basename = FilenameUtils.getBasename(csvFile.getName());
        String extension = FilenameUtils.getExtension(csvFile.getName());
        AddGOsToCSV addGos = new AddGOsToCSV(csvFile, columnGi, columnAccession, columnSubject,
                new File(outputFolder, basename + "_with_go." + extension), lineCount);
        addGos.run(monitor);
    }

}
