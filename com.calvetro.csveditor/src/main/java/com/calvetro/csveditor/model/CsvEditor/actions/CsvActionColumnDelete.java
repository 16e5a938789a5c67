/*
 * Records a deleted column's index and name under TYPE_COL_DELETE; the timestamp comes from the
 * caller or from the clock.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

public class CsvActionColumnDelete extends CsvAction {
	private int index = 0; 
	private String name = null;
	
	public CsvActionColumnDelete(int index, String name, long timestamp) {
		this.setTimestamp(timestamp);
		this.setType(CsvAction.TYPE_COL_DELETE);
		this.index = index;
		this.name = name;
	}

	public CsvActionColumnDelete(int index, String name) {
		this.setTimestamp(System.currentTimeMillis());
		this.setType(CsvAction.TYPE_COL_DELETE);
		this.index = index;
		this.name = name;
	}

	public int getIndex() {
		return index;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		// Index 4 and name "Score" give "] Row:4 Name: Score" after the timestamp.
		return "[Delete column:"+getTimestamp()+"] Row:"+index + " Name: "+name;
	}
}
