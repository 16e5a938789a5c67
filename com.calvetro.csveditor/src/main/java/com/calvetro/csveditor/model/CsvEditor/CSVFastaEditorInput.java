/*
 * Carries a file and its CSV parsing settings into an Eclipse editor as its input, showing the
 * file's absolute path as both name and tooltip. Equality and hashing are keyed on that absolute
 * path, so the input can be matched against a File.
 */
package com.calvetro.csveditor.model.CsvEditor;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class CSVFastaEditorInput implements IEditorInput {
	private File inputFile;
	private char fieldSeparator;
	/**
	 * No constructor parameter sets this, so it holds the char 0 until setFieldDelimiter is
	 * called.
	 */
	private char fieldDelimiter;
	/**
	 * Never assigned in this class, so isHeadersOn returns false.
	 */
	private boolean headersOn;
	
	public static final String[] DEFAULT_FIELDS = new String[]{"Sequence","Subject","Accession","Species","Score","e-value","Query-from","Query-to","Subject-from","Subject-to","Query frame","Subject frame","Identities","Positives","Query length","Hit length","Align length","Similarity","Hsp/Query","Hsp/Hit","Comments"};
	public static final char DEFAULT_FIELD_SEPARATOR = ';';
	public static final char DEFAULT_FIELD_DELIMITER = '"';
	public static final int DEFAULT_ROW_COUNT = 100;
	
	private boolean temporary = true;	
	
	public CSVFastaEditorInput(File inputFile, char fieldSeparator, boolean temporary) {
		super();
		this.inputFile = inputFile;
		this.fieldSeparator = fieldSeparator;
		this.temporary = temporary;
	}

	/**
	 * With exists returning false, the input stays off the workbench's recently used list, and the
	 * null persistable below means it is not restored after a restart.
	 */
	@Override
	public boolean exists() {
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
		// An input equals itself, and otherwise only a File whose absolute path matches; two
		// distinct inputs for one file are not equal to each other.
		if(super.equals(obj)) return true;
		
		if(obj instanceof File) 
			return inputFile.getAbsoluteFile().equals(((File)obj).getAbsoluteFile());
		else
			return false;
		
	}
	
	@Override
	public int hashCode() {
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
	
}
