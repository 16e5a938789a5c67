/*
 * Fixed list of database identifier formats, each carrying a display label that getDescription
 * returns; the private constructor sets the label once and nothing changes it afterwards.
 */
package com.calvetro.csveditor.dialogs.taxonomy;

public enum DBFormat {
	
	GI_RNA("GI RNA"),
	GI_NUCLEOTIDE("GI genomic"),
	GI_PROTEIN("GI protein"),
	ACCESSION_RNA("Accession RNA"),
	ACCESSION_NUCLEOTIDE("Accession genomic"),
	ACCESSION_PROTEIN("Accession protein"),
	GENE_ID("Gene ID"),
	GENE_SYMBOL("Gene symbol"),	
	UNIPROT("Uniprot accession"),
	INTERPRO("InterPro scan");
		
	private String description;
	
	private DBFormat(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
