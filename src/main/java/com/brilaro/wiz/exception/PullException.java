/*
 * Checked exception for a failed read of the remote repository, with an optional cause.
 */
package com.brilaro.wiz.exception;

/**
 * Reading the remote repository failed.
 */
public class PullException extends Exception {

	public PullException(String message) {
		super(message);
	}

	public PullException(String message, Throwable cause) {
		super(message, cause);
	}
}
