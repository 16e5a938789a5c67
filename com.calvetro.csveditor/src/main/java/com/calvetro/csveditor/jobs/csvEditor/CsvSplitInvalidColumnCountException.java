/*
 * Checked exception raised when rows disagree on the separator count for a column split; it stores
 * the reported row number and builds its message from it.
 */
package com.calvetro.csveditor.jobs.csvEditor;

public class CsvSplitInvalidColumnCountException extends Exception {

	private static final long serialVersionUID = 6597049991138141327L;
	private int rowIndex = -1;

	public CsvSplitInvalidColumnCountException(int rowIndex) {
		super();
		this.rowIndex = rowIndex;
	}

	@Override
	public String getMessage() {
		return "Invalid separator character count at row: " + rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
