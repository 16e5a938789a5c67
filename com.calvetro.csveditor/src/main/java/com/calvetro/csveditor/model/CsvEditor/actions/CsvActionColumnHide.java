/*
 * Describes a column-hide action as a CsvAction that carries a column index, a width from before
 * hiding and a timestamp, which is either passed in or read from the clock.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

/**
 * Typed as TYPE_COL_HIDE. It stores the given column index and the given previous width, both
 * exactly as passed.
 */
public class CsvActionColumnHide extends CsvAction {
	private int columnIndex = 0; 
	private int previousWidth = 0;
	
	public CsvActionColumnHide(int columnIndex, int previousWidth, long timestamp) {
		this.columnIndex = columnIndex; 
		this.previousWidth = previousWidth;
		this.setTimestamp(timestamp);
		this.setType(CsvAction.TYPE_COL_HIDE);
	}

	/**
	 * The timestamp is the current system time in milliseconds.
	 */
	public CsvActionColumnHide(int columnIndex, int previousWidth) {
		this.columnIndex = columnIndex;
		this.previousWidth = previousWidth;
		this.setTimestamp(System.currentTimeMillis());
		this.setType(CsvAction.TYPE_COL_HIDE);
	}

	/**
	 * Returns the stored column index, which toString also prints under the label Row.
	 */
	public int getRowIndex() {
		return columnIndex;
	}
	
	public int getPreviousWidth() {
		return previousWidth;
	}
	
	@Override
	public String toString() {
		return "[Hide column:"+getTimestamp()+"] Row:"+columnIndex + " Previous width:"+previousWidth;
	}
}
