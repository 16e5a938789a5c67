/*
 * Holds one cell edit for the editor's action list: the row and column index, the text before and
 * after, an edit type tag and a timestamp from the clock or the caller.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

public class CsvActionRowEdit extends CsvAction {

	private int rowIndex;
	private int columnIndex;
	private String oldText;
	private String newText;
	
	
	public CsvActionRowEdit(int rowIndex, 
			int columnIndex,
			String oldText,
			String newText,
			long timestamp) {
		setType(CsvAction.TYPE_ROW_EDIT);
		setTimestamp(timestamp);
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.oldText = oldText;
		this.newText = newText;
	}
	
	public CsvActionRowEdit(int rowIndex, 
			int columnIndex,
			String oldText,
			String newText) {
		setType(CsvAction.TYPE_ROW_EDIT);
		setTimestamp(System.currentTimeMillis());
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.oldText = oldText;
		this.newText = newText;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public String getOldText() {
		return oldText;
	}

	public String getNewText() {
		return newText;
	}
		
	/**
	 * Lists every field, e.g. "[Edit:0] Row:3 Column:2 OldText:a NewText:b".
	 */
	public String toString() {
		return "[Edit:"+getTimestamp()+"] " +
			   "Row:"+rowIndex+
				" Column:"+columnIndex+
				" OldText:"+oldText+
				" NewText:"+newText;
	}
}
