/*
 * A CSV-named subclass of CSVEditorSaveDocumentRunnable that passes the editor, output file,
 * separator and delimiter straight to its constructor and adds nothing else.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.io.File;

public class CSVEditorSaveCSVDocumentRunnable extends CSVEditorSaveDocumentRunnable {

	public CSVEditorSaveCSVDocumentRunnable(CSVEditor csvEditor, File outputFile, char separator, char delimiter) {
		super(csvEditor, outputFile, separator, delimiter);
	}

}
