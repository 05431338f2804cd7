package io;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import std.Err;

/**
 * A failure of a network connection.
 */
public class SocketErr extends Err<SocketErr.SocketErrType> {
	public enum SocketErrType {
		/**
		 * the host name cannot be resolved, e.g. without internet
		 */
		UnknownHost,
		/**
		 * the host cannot be reached or refuses the connection
		 */
		Unreachable,
		/**
		 * any other socket failure
		 */
		Failed
	}

	public SocketErr(SocketErrType type, Throwable cause) {
		super(type, cause);
	}

	public static SocketErr auto(IOException e) {
		if (e instanceof UnknownHostException) return new SocketErr(SocketErrType.UnknownHost, e);
		if (e instanceof ConnectException || e instanceof NoRouteToHostException)
			return new SocketErr(SocketErrType.Unreachable, e);
		return new SocketErr(SocketErrType.Failed, e);
	}
}
