package com.calvetro.javabiotoolkit.exceptions;

/**
 * Thrown when the records of a FASTA reader are asked for before the file was parsed.
 */
public class FastaReaderNotParsedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FastaReaderNotParsedException(String message) {
		super(message);
	}
}
