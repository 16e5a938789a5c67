/*
 * Holds one row deletion for the editor's action list: the row's index and its cells, with a
 * delete type tag and a timestamp taken from the clock or passed in.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

import java.util.List;

public class CsvActionRowDelete extends CsvAction {

	private int rowIndex;
	private List<String> row;
	
	public CsvActionRowDelete(int rowIndex,
			List<String> row) {		
		setTimestamp(System.currentTimeMillis());
		setType(CsvAction.TYPE_ROW_DEL);
		this.rowIndex = rowIndex;
		// The list is kept by reference, so later changes to it show through getRow.
		this.row = row;
	}
	
	public CsvActionRowDelete(int rowIndex,
			List<String> row, long timestamp) {		
		setTimestamp(timestamp);
		setType(CsvAction.TYPE_ROW_DEL);
		this.rowIndex = rowIndex;
		this.row = row;
	}
	

	public int getRowIndex() {
		return rowIndex;
	}
	
	public List<String> getRow() {
		return row;
	}

	public String toString() {
		return "[Delete:"+getTimestamp()+"] Row:"+rowIndex+" Content:"+row;
	}
}
