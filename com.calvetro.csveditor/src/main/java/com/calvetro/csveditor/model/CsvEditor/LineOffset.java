package com.calvetro.csveditor.model.CsvEditor;

/**
 * Where a line of a worksheet starts: the line's index and its character offset in the file.
 */
public class LineOffset {

	private int lineIndex;
	private long offset;

	public LineOffset(int lineIndex, long offset) {
		this.lineIndex = lineIndex;
		this.offset = offset;
	}

	public int getLineIndex() {
		return lineIndex;
	}

	public long getOffset() {
		return offset;
	}
}
