package com.brilaro.wiz.exception;

/**
 * The remote repository is locked by someone else.
 */
public class LockException extends Exception {

	public LockException(String message) {
		super(message);
	}

	public LockException(String message, Throwable cause) {
		super(message, cause);
	}
}
