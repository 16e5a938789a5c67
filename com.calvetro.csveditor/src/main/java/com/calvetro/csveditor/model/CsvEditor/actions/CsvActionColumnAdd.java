/*
 * Records that a column was added at an index, typed TYPE_COL_ADD; the two constructors differ
 * only in whether the timestamp is passed in or read from the clock.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

public class CsvActionColumnAdd extends CsvAction {
	private int index = 0;
	
	public CsvActionColumnAdd(int index, long timestamp) {
		this.setType(CsvAction.TYPE_COL_ADD);
		this.setTimestamp(timestamp);
		this.index = index;
	}

	public CsvActionColumnAdd(int index) {
		this.setType(CsvAction.TYPE_COL_ADD);
		this.setTimestamp(System.currentTimeMillis());
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
	@Override
	public String toString() {
		return "[Add:"+getTimestamp()+"] " + index;
	}
}
