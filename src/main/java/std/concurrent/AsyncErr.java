package std.concurrent;

import std.Err;
import std.Result;

/**
 * The error of a Task: it failed (with the cause), was interrupted or cancelled, or its result is
 * to be ignored.
 */
public class AsyncErr extends Err<AsyncErr.AsyncErrType> {
	public enum AsyncErrType {
		Failed,
		Interrupted,
		Ignored
	}

	public AsyncErr(AsyncErrType type) {
		super(type);
	}

	public AsyncErr(AsyncErrType type, String message) {
		super(type, message);
	}

	public AsyncErr(AsyncErrType type, Err<?> cause) {
		super(type, cause);
	}

	public AsyncErr(AsyncErrType type, Throwable cause) {
		super(type, cause);
	}

	/**
	 * @return a failed result of type Failed, caused by the given error
	 */
	public static <T> Result<T, AsyncErr> failed(Err<?> cause) {
		return Result.err(new AsyncErr(AsyncErrType.Failed, cause));
	}
}
