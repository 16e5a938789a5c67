/*
 * Records a sort by a named column plus a row-by-row snapshot of the table taken at construction,
 * before any later reordering.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

import java.util.ArrayList;
import java.util.List;

public class CsvActionColumnSort extends CsvAction {
	private String columnName;
	private List<List<String>> modelBefore;

	public CsvActionColumnSort(String columnName, List<List<String>> model) {
		this.setType(CsvAction.TYPE_COL_SORT);
		this.setTimestamp(System.currentTimeMillis());
		this.columnName = columnName;
		modelBefore = new ArrayList<List<String>>(model.size());
		copyModel(modelBefore, model);
	}
	
	public CsvActionColumnSort(String columnName, List<List<String>> model, long timestamp) {
		this.setType(CsvAction.TYPE_COL_SORT);
		this.setTimestamp(timestamp);
		this.columnName = columnName;
		modelBefore = new ArrayList<List<String>>(model.size());
		copyModel(modelBefore, model);
	}
	

	/**
	 * Builds a new list for each row, so sorting or editing the source rows later leaves the
	 * snapshot unchanged; the cell strings themselves are shared.
	 */
	private void copyModel(List<List<String>> dst, List<List<String>> src) {
		for (List<String> row: src) {
			List<String> newRow = new ArrayList<String>();
			for (String item: row) {
				newRow.add(item);
			}
			dst.add(newRow);
		}
	}
	
	public List<List<String>> getModel() {
		// The snapshot itself is returned, so changes the caller makes to it alter what this
		// action holds.
		return modelBefore;
	}

	@Override
	public String toString() {
		// Size is the number of rows in the snapshot.
		return "[Sort:" + getTimestamp() + "];  column: " + columnName
				+ "; size: " + modelBefore.size();
	}
}
