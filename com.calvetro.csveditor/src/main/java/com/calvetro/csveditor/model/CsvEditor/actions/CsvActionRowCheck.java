/*
 * Records a row's checked state under TYPE_ROW_CHECK together with the row index; the timestamp is
 * given or read from the clock.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

public class CsvActionRowCheck extends CsvAction {
	private int rowIndex = 0;
	/**
	 * The default false is always replaced, since both constructors assign this field.
	 */
	private boolean checked = false;
	
	public CsvActionRowCheck(int rowIndex, boolean checked, long timestamp) {
		this.setType(CsvAction.TYPE_ROW_CHECK);
		this.setTimestamp(timestamp);
		this.rowIndex = rowIndex;
		this.checked = checked;
	}

	public CsvActionRowCheck(int rowIndex, boolean checked) {
		this.setType(CsvAction.TYPE_ROW_CHECK);
		this.setTimestamp(System.currentTimeMillis());
		this.rowIndex = rowIndex;
		this.checked = checked;
	}
	
	public int getRowIndex() {
		return rowIndex;
	}
	
	@Override
	public String toString() {
		// A checked row 2 prints "] Row:2 checked:true" after "[Edit:" and the timestamp.
		return "[Edit:"+getTimestamp()+"] Row:"+rowIndex + " checked:"+checked;
	}

	public boolean isChecked() {
		return checked;
	}
}
