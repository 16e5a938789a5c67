package com.calvetro.csveditor.model.CsvEditor.actions;

import java.util.Arrays;

/**
 * Records a join of the columns at the given indices, together with their headers and the
 * separator, under TYPE_COL_JOIN.
 */
public class CsvActionColumnJoin extends CsvAction {
	private int[] indices = null;
	private String[] headers = null;
	private String separator = null;
	
	public CsvActionColumnJoin(int[] indices, String[] headers, String separator, long timestamp) {
		this.setType(CsvAction.TYPE_COL_JOIN);
		this.setTimestamp(timestamp);
		// The arrays are kept by reference, not copied, so later changes the caller makes to them
		// show through the getters.
		this.indices = indices;
		this.headers = headers;
		this.separator = separator;
	}

	public CsvActionColumnJoin(int[] indices, String[] headers, String separator) {
		this.setType(CsvAction.TYPE_COL_JOIN);
		this.setTimestamp(System.currentTimeMillis());
		this.indices = indices;
		this.headers = headers;
		this.separator = separator;
	}
	
	public int[] getIndices() {
		return indices;
	}
	
	public String[] getHeaders() {
		return headers;
	}
	
	public String getSeparator() {
		return separator;
	}
	
	@Override
	public String toString() {
		// Headers are left out; indices {1, 3} and "-" print "[1, 3] -> separator(-)".
		return "[Join columns:"+getTimestamp()+"] " + Arrays.toString(indices) + " -> separator("+separator+")";
	}
}
