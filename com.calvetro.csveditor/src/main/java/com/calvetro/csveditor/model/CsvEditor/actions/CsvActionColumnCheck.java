/*
 * Records a change to a column's checked state at an index under TYPE_COL_CHECK, with the
 * timestamp either given or taken from the clock.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

public class CsvActionColumnCheck extends CsvAction {
	private int index = 0;
	private boolean checked = true;
	
	public CsvActionColumnCheck(int index, boolean checked, long timestamp) {
		this.setType(CsvAction.TYPE_COL_CHECK);
		this.setTimestamp(timestamp);
		this.index = index;
		this.checked = checked;
	}

	public CsvActionColumnCheck(int index, boolean checked) {
		this.setType(CsvAction.TYPE_COL_CHECK);
		this.setTimestamp(System.currentTimeMillis());
		this.index = index;
		this.checked = checked;
	}
	
	public int getIndex() {
		return index;
	}
	
	public boolean isChecked() {
		return checked;
	}

	@Override
	public String toString() {
		// An unchecked column 2 prints "[Checked:" plus the timestamp, then "] Column:2
		// Checked:false".
		return "[Checked:"+getTimestamp()+"] " + "Column:"+index+" Checked:"+checked;
	}
}
