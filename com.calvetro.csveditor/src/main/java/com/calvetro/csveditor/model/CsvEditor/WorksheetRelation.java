/*
 * Package-private holder tying a master index and its text to a related index; the no-argument
 * constructor leaves 0, an empty string and 0, and the three-argument one routes each value
 * through its setter.
 */
package com.calvetro.csveditor.model.CsvEditor;

class WorksheetRelation {
	private int indexMaster = 0;
	private String textMaster = "";
	private int indexRelated = 0;
	
	public WorksheetRelation() { }
	
	public WorksheetRelation(int indexMaster, String textMaster, int indexRelated) {
		this.setIndexMaster(indexMaster);
		this.setTextMaster(textMaster);
		this.setIndexRelated(indexRelated);
	}
	
	public void setIndexRelated(int indexRelated) {
		this.indexRelated = indexRelated;
	}

	public int getIndexRelated() {
		return indexRelated;
	}

	public void setTextMaster(String textMaster) {
		this.textMaster = textMaster;
	}

	public String getTextMaster() {
		return textMaster;
	}

	public void setIndexMaster(int indexMaster) {
		this.indexMaster = indexMaster;
	}

	public int getIndexMaster() {
		return indexMaster;
	}
	
	@Override
	public String toString() {
		// Index 2, text "Gene" and related index 5 give "[2] Gene: 5".
		return "["+indexMaster+"] " + textMaster + ": " + indexRelated;
	}
}
