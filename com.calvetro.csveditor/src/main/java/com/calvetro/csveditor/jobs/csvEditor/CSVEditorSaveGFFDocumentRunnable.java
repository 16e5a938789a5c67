/*
 * Save runnable built only through the whole-table constructor of CSVEditorSaveDocumentRunnable,
 * so it saves exactly as that class does.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.io.File;

public class CSVEditorSaveGFFDocumentRunnable
        extends CSVEditorSaveDocumentRunnable {

    public CSVEditorSaveGFFDocumentRunnable(CSVEditor csvEditor, File outputFile,
            char separator, char delimiter)
    {
        super(csvEditor, outputFile, separator, delimiter);
    }
}
