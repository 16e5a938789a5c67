/*
 * Records a column header change from old to new text under TYPE_COL_RENAME, with the timestamp
 * given or read from the clock.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

public class CsvActionColumnEdit extends CsvAction {
	private int index = 0;
	private String newText = null;
	private String oldText = null;
	
	public CsvActionColumnEdit(int index, String oldText, String newText, long timestamp) {
		this.setType(CsvAction.TYPE_COL_RENAME);
		this.setTimestamp(timestamp);
		this.index = index;
		this.oldText = oldText;
		this.newText = newText;
	}

	public CsvActionColumnEdit(int index, String oldText, String newText) {
		this.setType(CsvAction.TYPE_COL_RENAME);
		this.setTimestamp(System.currentTimeMillis());
		this.index = index;
		this.oldText = oldText;
		this.newText = newText;
	}
	
	/**
	 * Returns the same column index as getIndex; both read one field.
	 */
	public int getRowIndex() {
		return index;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getOldText() {
		return oldText;
	}
	
	public String getNewText() {
		return newText;
	}
	
	@Override
	public String toString() {
		// Index 1 with "A" changed to "B" gives "] Column:1 OldText:A NewText:B" after the
		// timestamp.
		return "[Edit:"+getTimestamp()+"] Column:"+index + " OldText:"+oldText+" NewText:"+newText;
	}
}
