package com.calvetro.javabiotoolkit.exceptions;

/**
 * Thrown when a sequence holds a character that is no residue, gap or stop symbol.
 */
public class InvalidSequenceCharacterException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSequenceCharacterException(String message) {
		super(message);
	}
}
