package com.calvetro.javabiotoolkit.exceptions;

/**
 * Thrown when a sequence is too long to be held in one string.
 */
public class SequenceTooLongException extends Exception {

	private static final long serialVersionUID = 1L;

	public SequenceTooLongException(String message) {
		super(message);
	}
}
