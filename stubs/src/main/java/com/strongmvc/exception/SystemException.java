/*
 * Stand-in for the maker's framework class com.strongmvc.exception.SystemException, which no
 * registry serves: only the members this project calls. Unchecked, like the callers expect.
 */
package com.strongmvc.exception;

public class SystemException extends RuntimeException {

	public SystemException(String message) {
		super(message);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}

	/** 最底层的原因，没有原因时为 null */
	public Throwable getRootCause() {
		Throwable root = getCause();
		while (root != null && root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}
}
