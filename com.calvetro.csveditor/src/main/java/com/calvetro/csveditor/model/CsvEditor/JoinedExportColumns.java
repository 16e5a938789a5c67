/*
 * Keeps the two names and the separator and builds the combined name once; with no setters, the
 * parts and the combined name stay in agreement.
 */
package com.calvetro.csveditor.model.CsvEditor;

/**
 * Two export columns joined into one by a separator.
 */
public class JoinedExportColumns {
	
	private String joinName;
	private String name1;
	private String name2;
	private String separator;
	
	public JoinedExportColumns(String name1, String name2, String separator) {
		this.name1 = name1;
		this.name2 = name2;
		this.separator = separator;
		
		// For example, "Start", "End" and "-" give "Start-End".
		this.joinName = name1+separator+name2;
	}
	
	public String getJoinName() {
		return joinName;
	}

	public String getName1() {
		return name1;
	}

	public String getName2() {
		return name2;
	}

	public String getSeparator() {
		return separator;
	}

}
