/*
 * Stores a row index with two SWT Color references under TYPE_ROW_COLOR; the timestamp is given or
 * read from the clock.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

import org.eclipse.swt.graphics.Color;

/**
 * Action recording a row color change (old and new color).
 */
public class CsvActionRowColor extends CsvAction {
	private int rowIndex = 0;
	/**
	 * Both colors are held by reference, and this class makes no dispose call on them.
	 */
	private Color oldColor = null;
	private Color newColor = null;
	
	public CsvActionRowColor(int rowIndex, Color oldColor, Color newColor, long timestamp) {
		this.setType(CsvAction.TYPE_ROW_COLOR);
		this.setTimestamp(timestamp);
		this.rowIndex = rowIndex;
		this.oldColor = oldColor;
		this.newColor = newColor;
	}

	public CsvActionRowColor(int rowIndex, Color oldColor, Color newColor) {
		this.setType(CsvAction.TYPE_ROW_COLOR);
		this.setTimestamp(System.currentTimeMillis());
		this.rowIndex = rowIndex;
		this.oldColor = oldColor;
		this.newColor = newColor;
	}
	
	public int getRowIndex() {
		return rowIndex;
	}
	
	@Override
	public String toString() {
		// Each color prints through Color's own toString, so the text depends on how SWT formats
		// it.
		return "[Edit:"+getTimestamp()+"] Row:"+rowIndex + " OldColor:"+oldColor+" NewColor:"+newColor;
	}
	
	public Color getOldColor() {
		return oldColor;
	}

	public Color getNewColor() {
		return newColor;
	}
}
