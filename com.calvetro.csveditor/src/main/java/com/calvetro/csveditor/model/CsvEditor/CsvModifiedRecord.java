/*
 * Records one cell edit: the cell's position in two coordinate systems, worksheet and fasta, its
 * text before and after, and the time the record was built. Every field except the timestamp can
 * be changed later through its setter, so the timestamp always reflects construction time.
 */
package com.calvetro.csveditor.model.CsvEditor;

public class CsvModifiedRecord {
	private int worksheetRowIndex = 0;
	private int worksheetColumnIndex = 0;

	private int fastaRowIndex = 0;
	private int fastaColumnIndex = 0;

	private String oldValue = "";
	private String newValue = "";
	
	/**
	 * Set only in the constructor from System.currentTimeMillis(); with no setter it cannot be
	 * moved afterwards.
	 */
	private long timestamp = 0;

	public CsvModifiedRecord(
			int worksheetRowIndex, int worksheetColumnIndex,
			int fastaRowIndex, int fastaColumnIndex,
			String oldValue, String newValue) {
		
		this.worksheetRowIndex		= worksheetRowIndex;
		this.worksheetColumnIndex	= worksheetColumnIndex;

		this.fastaRowIndex			= fastaRowIndex;
		this.fastaColumnIndex		= fastaColumnIndex;

		this.oldValue = oldValue;
		this.newValue = newValue;
		
		this.timestamp = System.currentTimeMillis();
	}

	public int getWorksheetRowIndex() {
		return worksheetRowIndex;
	}

	public void setWorksheetRowIndex(int worksheetRowIndex) {
		this.worksheetRowIndex = worksheetRowIndex;
	}

	public int getWorksheetColumnIndex() {
		return worksheetColumnIndex;
	}

	public void setWorksheetColumnIndex(int worksheetColumnIndex) {
		this.worksheetColumnIndex = worksheetColumnIndex;
	}

	public int getFastaRowIndex() {
		return fastaRowIndex;
	}

	public void setFastaRowIndex(int fastaRowIndex) {
		this.fastaRowIndex = fastaRowIndex;
	}

	public int getFastaColumnIndex() {
		return fastaColumnIndex;
	}

	public void setFastaColumnIndex(int fastaColumnIndex) {
		this.fastaColumnIndex = fastaColumnIndex;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		// No space separates the second bracket from the old value: worksheet (3,1), fasta (0,2),
		// old "a" and new "b" give "[WR:3;WC:1] [FR:0;FC:2]a > b (" followed by the millisecond
		// timestamp and ")".
		return "[WR:" + worksheetRowIndex+";WC:"+worksheetColumnIndex+"] [FR:"+fastaRowIndex+";FC:"+fastaColumnIndex+"]" + oldValue + " > " + newValue+ " ("+timestamp+")";
	}
}
