package com.calvetro.csveditor.model.CsvEditor;

/**
 * Encapsulates all the information for a single FASTA sequence that is associated with a table row.
 * Implements a method for comparing two AssociatedFastaSequences' description lines.
 *  
 */
public class AssociatedFastaSequence implements Comparable<AssociatedFastaSequence> {

	private int indexFasta; // index of the fasta file
	private String defline; // string representing the information on the given sequence
	private int indexWorksheet; // the number of the Worksheet the given FASTA entry belongs to
	private int fastaOffset; // offset in characters in the fasta file

	/**
	 * Leaves both indices and the offset at 0 and defline null; set defline before sorting, since
	 * compareTo reads it.
	 */
	public AssociatedFastaSequence() {
	}
	
	/**
	 * Creates an AssociatedFastaSequence object with the given index in the list of 
	 * FASTA files that were added to the workbook and the FASTA sequence's description line.
	 * 
	 * @param indexFasta
	 * 			index of FASTA file 
	 * @param defline
	 * 			the sequence's description line
	 */
	public AssociatedFastaSequence(int indexFasta, String defline){	
		// The worksheet index and the offset stay 0 until set.
		this.indexFasta = indexFasta;
		this.defline = defline;
	}
	
	/**
	 * Creates an AssociatedFastaSequence object with the given index in the list of FASTA files that were added to
	 * the workbook, the FASTA sequence's description line and the index of the table that is associated with the FASTA 
	 * sequence.
	 * 
	 * @param indexFasta
	 * 			index of FASTA file 
	 * @param defline
	 * 			the sequence's description line
	 * @param sheetIndex
	 * 			index of worksheet to which the sequence is linked
	 */
	public AssociatedFastaSequence(int indexFasta, String defline, int sheetIndex){
		this.indexFasta = indexFasta;
		this.defline = defline;
		this.indexWorksheet = sheetIndex; 
	}
	
	public int getIndexFasta() {
		return indexFasta;
	}

	public void setIndexFasta(int indexFasta) {
		this.indexFasta = indexFasta;
	}

	public String getDefline() {
		return defline;
	}

	public void setDefline(String defline) {
		this.defline = defline;
	}
	
	/**
	 * Orders by defline alone and case-sensitively, so entries from different FASTA files with the
	 * same defline compare as equal. Both deflines must be non-null.
	 */
	@Override
	public int compareTo(AssociatedFastaSequence o) {
		return defline.compareTo(o.getDefline());
	}

	public void setIndexW(int indexW) {
		this.indexWorksheet = indexW;
	}
	
	public int getIndexWorksheet() {
		return indexWorksheet;
	}
	
	@Override
	public String toString() {
		// For example, file 2, worksheet 0 and defline "seqA" give "[F:2] seqA [W:0]".
		return "[F:" + indexFasta + "] " + defline + " [W:" + indexWorksheet + "]";
	}

	public void setFastaOffset(int fastaOffset) {
		this.fastaOffset = fastaOffset;
	}

	public int getFastaOffset() {
		return fastaOffset;
	}
}
