package com.calvetro.users;

/**
 * A login lacks the server or the user's name.
 */
public class InvalidLoginInfoException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLoginInfoException(String message) {
		super(message);
	}
}
