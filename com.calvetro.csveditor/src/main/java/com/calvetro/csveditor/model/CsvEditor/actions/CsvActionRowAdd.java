/*
 * Records a row added at an index under TYPE_ROW_ADD; the timestamp is passed in or read from the
 * clock.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

public class CsvActionRowAdd extends CsvAction {
	private int rowIndex = 0;
	
	public CsvActionRowAdd(int rowIndex, long timestamp) {
		this.setType(CsvAction.TYPE_ROW_ADD);
		this.setTimestamp(timestamp);
		this.rowIndex = rowIndex;
	}

	public CsvActionRowAdd(int rowIndex) {
		this.setType(CsvAction.TYPE_ROW_ADD);
		this.setTimestamp(System.currentTimeMillis());
		this.rowIndex = rowIndex;
	}
	
	public int getRowIndex() {
		return rowIndex;
	}
	
	@Override
	public String toString() {
		// Row 5 prints "[Add:" plus the timestamp and "] 5".
		return "[Add:"+getTimestamp()+"] " + rowIndex;
	}
}
