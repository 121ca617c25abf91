/*
 * Stand-in for the maker's framework class com.strongmvc.exception.DAOException, which no
 * registry serves: only the members this project calls. Unchecked, like the callers expect.
 */
package com.strongmvc.exception;

public class DAOException extends RuntimeException {

	public DAOException(String message) {
		super(message);
	}

	public DAOException(Throwable cause) {
		super(cause);
	}
}
