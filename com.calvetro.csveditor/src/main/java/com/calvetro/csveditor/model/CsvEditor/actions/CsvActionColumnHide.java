package com.calvetro.csveditor.model.CsvEditor.actions;

/**
 * Typed as TYPE_COL_HIDE. It stores the given index under the name rowIndex and the given previous
 * width, both exactly as passed.
 */
public class CsvActionColumnHide extends CsvAction {
	private int rowIndex = 0; 
	private int previousWidth = 0;
	
	public CsvActionColumnHide(int rowIndex, int previousWidth, long timestamp) {
		this.rowIndex = rowIndex; 
		this.previousWidth = previousWidth;
		this.setTimestamp(timestamp);
		this.setType(CsvAction.TYPE_COL_HIDE);
	}

	public CsvActionColumnHide(int rowIndex, int previousWidth) {
		this.rowIndex = rowIndex;
		this.previousWidth = previousWidth;
		this.setTimestamp(System.currentTimeMillis());
		this.setType(CsvAction.TYPE_COL_HIDE);
	}

	public int getRowIndex() {
		return rowIndex;
	}
	
	public int getPreviousWidth() {
		return previousWidth;
	}
	
	@Override
	public String toString() {
		return "[Hide column:"+getTimestamp()+"] Row:"+rowIndex + " Previous width:"+previousWidth;
	}
}
