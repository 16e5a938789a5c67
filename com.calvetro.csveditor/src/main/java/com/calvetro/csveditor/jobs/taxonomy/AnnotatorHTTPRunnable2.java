/*
 * Runs GO annotation of CSV files as an Eclipse IRunnableWithProgress. The constructor turns the
 * named input columns in mapInput into the column indices that AddGOsToCSV expects. searchInFile
 * then runs one AddGOsToCSV per input file and writes its output into outputFolder. Only the GI,
 * SwissProt accession and Subject keys become indices. listAppend is read only by
 * validateInputAppend, which run does not call.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.utils.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class AnnotatorHTTPRunnable2 implements IRunnableWithProgress {

    public static final int FILE_NOT_FOUND = -1;
    private File[] inputFiles;
    private File outputFolder;
    private int columnGi = -1;
    private int columnAccession = -1;
    private int columnSubject = -1;
    /**
     * Maps an input role name, one of the INPUT_ constants, to a zero-based column index.
     */
    private Map<String, Integer> mapInput = new HashMap<String, Integer>();
    /**
     * Names of the columns to be appended, drawn from the APPEND_ constants.
     */
    private List<String> listAppend = new ArrayList<String>();
    private int lineCount;

    /**
     * Thrown by validateInputAppend when an append request lacks the input it depends on. As an
     * inner class, it is created through an instance of the runnable.
     */
    public class AnnotationFormatsException extends Exception {
        private static final long serialVersionUID = 3657627993271405401L;

        public AnnotationFormatsException(String message) {
            super(message);
        }
    }

    // rules constants
    public static final String INPUT_GI = "GI";
    public static final String INPUT_SUBJECT = "Subject";
    public static final String INPUT_SWISSPROT_ACCESSION = "SwissProt accession";
    public static final String INPUT_GENBANK_ACCESSION = "GenBank accession";
    public static final String INPUT_GO = "GO";

    /**
     * Values expected in listAppend. APPEND_GO and INPUT_GO share the text "GO", but they are
     * checked in different collections.
     */
    public static final String APPEND_GO = "GO";
    public static final String APPEND_EVIDENCE = "Evidence codes";
    public static final String APPEND_ENZYME = "Enzyme";
    public static final String APPEND_ACCESSION_GENBANK = "GenBank accession";
    public static final String APPEND_ACCESSION_SWISSPROT = "SwissProt accession";
    public static final String APPEND_GI = "GI";


    /**
     * A role missing from mapInput leaves its index at -1, which AddGOsToCSV treats as an absent
     * column. GenBank accession and GO inputs are not turned into indices.
     */
    public AnnotatorHTTPRunnable2(File inputFiles[], File outputFolder, Map<String, Integer> mapInput,
                                  List<String> listAppend, int lineCount) {
        this.inputFiles = inputFiles;
        this.outputFolder = outputFolder;
        this.mapInput = mapInput;
        this.listAppend = listAppend;
        this.lineCount = lineCount;
        if (mapInput.containsKey(INPUT_GI)) {
            this.columnGi = mapInput.get(INPUT_GI);
        }
        if (mapInput.containsKey(INPUT_SWISSPROT_ACCESSION)) {
            this.columnAccession = mapInput.get(INPUT_SWISSPROT_ACCESSION);
        }
        if (mapInput.containsKey(INPUT_SUBJECT)) {
            this.columnSubject = mapInput.get(INPUT_SUBJECT);
        }

    }

    /**
     * With several files, each progress unit is one file, and each file runs under a
     * NullProgressMonitor, so cancellation is noticed only between files. A single file gets the
     * monitor itself with 100 units. An empty array starts a zero-unit task and processes nothing.
     * IOException is wrapped in InvocationTargetException, as the runnable's signature requires.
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
                monitor.beginTask("Append annotation data", 100);
                searchInFile(inputFiles[0], monitor);
            } catch (IOException e) {
                throw new InvocationTargetException(e);
            }
        }
        monitor.done();
    }

    /**
     * Appending GO needs a Subject or SwissProt accession input, or SwissProt accession among the
     * appended columns. Appending Evidence codes or Enzyme needs a GO input column or GO being
     * appended.
     */
    public void validateInputAppend() throws AnnotationFormatsException {
        if (listAppend.contains(AnnotatorHTTPRunnable2.APPEND_GO)) {
            if (!mapInput.containsKey(INPUT_SUBJECT)
                    && !mapInput.containsKey(INPUT_SWISSPROT_ACCESSION)) {
                if (!listAppend.contains(APPEND_ACCESSION_SWISSPROT)) {
                    throw new AnnotationFormatsException(
                            AnnotatorHTTPRunnable2.APPEND_GO
                                    + " requires subject of swissprot accession");

                }
            }
        }
        if (listAppend.contains(APPEND_EVIDENCE)) {
            if (!mapInput.containsKey(INPUT_GO)
                    && !listAppend.contains(APPEND_GO)) {
                throw new AnnotationFormatsException(AnnotatorHTTPRunnable2.APPEND_EVIDENCE + " require GO codes");
            }
        }
        if (listAppend.contains(APPEND_ENZYME)) {
            if (!mapInput.containsKey(INPUT_GO)
                    && !listAppend.contains(APPEND_GO)) {
                throw new AnnotationFormatsException(AnnotatorHTTPRunnable2.APPEND_EVIDENCE + " require GO codes");
            }
        }
    }


    /**
     * The output name is the basename followed by "_with_annotations" and the extension as
     * FilenameUtils returns it. Each file gets a new AddGOsToCSV, so its GO-to-enzyme caches are
     * not shared between files.
     */
    protected void searchInFile(File csvFile, IProgressMonitor monitor) throws IOException, InterruptedException {
        String basename = FilenameUtils.getBasename(csvFile.getName());
        String extension = FilenameUtils.getExtension(csvFile.getName());
        AddGOsToCSV addGos = new AddGOsToCSV(csvFile, columnGi, columnAccession, columnSubject,
                new File(outputFolder, basename + "_with_annotations" + extension), lineCount);
        addGos.run(monitor);
    }

}
