/*
 * Checked exception for a failed write to the remote repository, with an optional cause.
 */
package com.brilaro.wiz.exception;

/**
 * Writing the remote repository failed.
 */
public class PushException extends Exception {

	public PushException(String message) {
		super(message);
	}

	public PushException(String message, Throwable cause) {
		super(message, cause);
	}
}
