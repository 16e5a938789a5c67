package com.calvetro.csveditor.model.CsvEditor.actions;

import java.util.Arrays;
import java.util.List;

/**
 * Records a column split under TYPE_COL_SPLIT as a list of column names and the separator, with
 * the timestamp given or read from the clock.
 */
public class CsvActionColumnSplit extends CsvAction {
	private List<String> listColumnNames = null;
	private String separator = null;
	
	public CsvActionColumnSplit(List<String> listColumnNames, String separator, long timestamp) {
		this.setType(CsvAction.TYPE_COL_SPLIT);
		this.setTimestamp(timestamp);
		// The list is kept by reference, so later changes by the caller show through
		// getListSplitNames.
		this.listColumnNames = listColumnNames;
		this.separator = separator;
	}

	public CsvActionColumnSplit(List<String> listColumnNames, String separator) {
		this.setType(CsvAction.TYPE_COL_SPLIT);
		this.setTimestamp(System.currentTimeMillis());
		this.listColumnNames = listColumnNames;
		this.separator = separator;
	}
	
	public List<String> getListSplitNames() {
		return listColumnNames;
	}
	
	public String getSeparator() {
		return separator;
	}
	
	@Override
	public String toString() {
		// Needs a non-null list; names "a" and "b" with ";" print "[a, b] -> separator(;)".
		return "[Add:"+getTimestamp()+"] " + Arrays.toString(listColumnNames.toArray(new String[listColumnNames.size()])) + " -> separator("+separator+")";
	}
}
