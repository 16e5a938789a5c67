package com.calvetro.csveditor.model.CsvEditor;

/**
 * A sequence name of a paralog (cluster) file and the group it belongs to, the row of the file
 * it was read from.
 */
public class CsvParalogGroup {

	private String name;
	private int group;

	public CsvParalogGroup(String name, int group) {
		this.name = name;
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public int getGroup() {
		return group;
	}
}
