package io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import std.Err;

/**
 * An I/O error.
 */
public class IOErr extends Err<IOErr.IOErrType> {
	public enum IOErrType {
		/**
		 * any other failure
		 */
		Failed,
		/**
		 * the file or resource does not exist
		 */
		NotFound,
		/**
		 * the operation was interrupted
		 */
		Interrupt,
		/**
		 * the operation timed out
		 */
		Timeout,
		/**
		 * the network connection failed; the cause is a SocketErr
		 */
		Socket
	}

	public IOErr(IOErrType type) {
		super(type);
	}

	public IOErr(IOErrType type, String message) {
		super(type, message);
	}

	public IOErr(IOErrType type, Err<?> cause) {
		super(type, cause);
	}

	public IOErr(IOErrType type, Throwable cause) {
		super(type, cause);
	}

	/**
	 * Maps an IOException to its error type; the exception is kept as cause.
	 */
	public static IOErr auto(IOException e) {
		if (e instanceof SocketTimeoutException) return new IOErr(IOErrType.Timeout, e);
		if (e instanceof InterruptedIOException) return new IOErr(IOErrType.Interrupt, e);
		if (e instanceof FileNotFoundException) return new IOErr(IOErrType.NotFound, e);
		if (e instanceof UnknownHostException || e instanceof SocketException)
			return new IOErr(IOErrType.Socket, SocketErr.auto(e));
		return new IOErr(IOErrType.Failed, e);
	}
}
