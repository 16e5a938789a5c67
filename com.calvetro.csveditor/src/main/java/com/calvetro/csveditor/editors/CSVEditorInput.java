/*
 * Describes a CSV or GFF file opened in the editor: its path, field separator and delimiter,
 * whether the first line holds headers, and temporary and multi-hit flags. The constructors turn a
 * 'T' or 't' separator into a tab. When the extension is gff in any case, they switch the format
 * to GFF and force headers on. The String constructor first writes a blank template when the path
 * does not exist. An input equals itself or a File with the same absolute path.
 */
package com.calvetro.csveditor.editors;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class CSVEditorInput implements IEditorInput {

	private File inputFile;
	private File multiHitFile;

	private char fieldSeparator;
	private char fieldDelimiter;
	private boolean headersOn;

	//Separator
	public static final char DEFAULT_FIELD_SEPARATOR = ';';
	//Delimiter
	public static final char DEFAULT_FIELD_DELIMITER = '\"';

	//Default number of rows for a blank template
	public static final int DEFAULT_ROW_COUNT = 100;

	public enum Formats {
		CSV,
		GFF
	}

	private boolean temporary = true;
	/**
	 * Starts false and is only switched on by setMultiHitFile.
	 */
	private boolean multiHit = false;

	private Formats fileFormat = Formats.CSV;

	//Default fields for a blank template
	public static final String[] DEFAULT_FIELDS = new String[] {
			"Sequence",
			"Subject mapping",
			"Accession",
			"Species",
			"Score",
			"e-value",
			"Query-from",
			"Query-to",
			"Subject-from",
			"Subject-to",
			"Query frame",
			"Subject frame",
			"Identities",
			"Positives",
			"Query length",
			"Hit length",
			"Align length",
			"Similarity",
			"Hsp/Query",
			"Hsp/Hit",
			"Comments"
	};

	private static final boolean DEBUG = true;

	public CSVEditorInput(File inputFile, char fieldSeparator, char fieldDelimiter, boolean headersOn, boolean temporary) {
		this.inputFile = inputFile;
		this.fieldSeparator = fieldSeparator;
		this.fieldDelimiter = fieldDelimiter;
		this.headersOn = headersOn;
		this.temporary = temporary;
		// A separator given as 'T' or 't' stands for tab, so passing 't' stores '\t'.
		if (fieldSeparator == 'T' || fieldSeparator == 't') {
			this.fieldSeparator = '\t';
		}
		// Only the extension is read, so data.GFF also counts; headers are then forced on whatever
		// headersOn was passed.
		if (FilenameUtils.getExtension(inputFile.getName())
				.equalsIgnoreCase("gff")) {
			this.fileFormat = Formats.GFF;
			this.headersOn = true;// for GFF there is no choice
		}
	}

	public CSVEditorInput(String inputFile, char fieldSeparator, char fieldDelimiter, boolean headersOn, boolean temporary) {
		File newFile = new File(inputFile);
		//If doesn't exist, we create a new template
		if(!newFile.exists()) {
			try {
				createTemplate(newFile);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		this.inputFile = newFile;
		this.fieldSeparator = fieldSeparator;
		this.fieldDelimiter = fieldDelimiter;
		this.headersOn = headersOn;
		this.temporary = temporary;
		if (fieldSeparator == 'T' || fieldSeparator == 't') {
			this.fieldSeparator = '\t';
		}
		if (FilenameUtils.getExtension(inputFile).equalsIgnoreCase("gff")) {
			this.fileFormat = Formats.GFF;
			this.headersOn = true;// for GFF there is no choice
		}
	}
	/**
	 * Write a template in the specified file
	 *
	 * @param template
	 * @throws IOException
	 */
	public void createTemplate(File template) throws IOException {

		//Create the file
		boolean res = template.createNewFile();
		// false means a file already sits at that path; this is only logged, and the writer below,
		// with append off, overwrites it.
		if(!res) 
			System.err.println("Error creating blank template: io");

		BufferedWriter bw = new BufferedWriter(new FileWriter(template, false));
		try {

			//headers line
			for(String s : DEFAULT_FIELDS) {
				// Each header is quoted and followed by ';', so the line ends with a separator
				// after the last of the 21 fields.
				bw.append("\"" + s + "\";");
			}
			bw.newLine();

			//Writes the default number of blank lines
			for(int i=0; i<DEFAULT_ROW_COUNT; i++) {

				// Each blank row holds one empty quoted cell per header, giving 100 rows of 21
				// cells below the header line.
				for(int j=0; j<DEFAULT_FIELDS.length; j++) {
					bw.append("\"\";");
				}
				bw.newLine();
			}
		}
		finally {			
			// Closing in finally flushes the buffer and releases the file even when an append
			// fails.
			bw.close();
		}
	}	

	@Override
	public boolean exists() {
		// Per the IEditorInput contract, returning false keeps this input out of the workbench's
		// recently used files.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return inputFile.getAbsolutePath();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return inputFile.getAbsolutePath();
	}

	@Override
	public boolean equals(Object obj) {
		// Object.equals is identity here, so another CSVEditorInput for the same file is equal
		// only if it is the same instance; a File argument is compared by absolute path.
		if (super.equals(obj))
			return true;
		if (obj instanceof File) {
			return inputFile.getAbsolutePath().equals(((File)obj).getAbsolutePath());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the absolute file, matching the path comparison equals uses for File arguments.
		return inputFile.getAbsoluteFile().hashCode();
	}

	public File getInputFile() {
		return inputFile;
	}

	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	public char getFieldSeparator() {
		return fieldSeparator;
	}

	/**
	 * Unlike the constructors, this setter does not turn 'T' into a tab.
	 */
	public void setFieldSeparator(char fieldSeparator) {
		this.fieldSeparator = fieldSeparator;
	}

	public char getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(char fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public boolean isHeadersOn() {
		return headersOn;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public boolean isMultiHit() {
		return multiHit;
	}

	public void setMultiHit(boolean multiHit) {
		this.multiHit = multiHit;
	}

	public File getMultiHitFile() {
		return multiHitFile;
	}

	public void setMultiHitFile(File multiHitFile) {
		// A null file leaves the multi-hit flag as it was rather than clearing it.
		if (multiHitFile != null) {
			setMultiHit(true);
		}
		this.multiHitFile = multiHitFile;
	}

	public Formats getFileFormat() {
		return fileFormat;
	}

}
