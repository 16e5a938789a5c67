/*
 * Lists InterPro member databases, each with a numeric code, a display name and the prefix that
 * its accessions start with.
 */
package com.calvetro.csveditor.model.pipeline;

public enum InterproDatabaseID {
	PFAM(0x00, "PFAM", "PF"),
	GENE3D(0x01, "Cath/Gene3D", "G3DSA:"),
	PANTHER(0x02, "PANTHER", "PTHR"),
	SUPERFAMILY(0x03, "SUPERFAMILY", "SSF"),
	PRINTS(0x04, "PRINTS", "PR"),
	PROSITE(0x05, "PROSITE", "PS"),
	SMART(0x06, "SMART", "SM"),
	TIGRPFAM(0x07, "TIGRPFAM", "TIGR"),
	PRODOM(0x08, "ProDom", "PD"),
	PIRSF(0x09, "PIRSF", "PIRSF"),
	HAMAP(0x0A, "HAMAP", "MF_");
	
	private int code;
	private String desc;
	/**
	 * Prefix matched with startsWith, so an accession such as PF00001 is kept when PFAM is
	 * selected.
	 */
	private String id;
	
	private InterproDatabaseID(int code, String desc, String id) {
		this.code = code;
		this.desc = desc;
		this.id = id;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public String getId() {
		return id;
	}
}
