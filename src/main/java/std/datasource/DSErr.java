/*
 * DSErr is the error type of data source operations: a DSErrType plus optional context naming the
 * entry, its data source and its path. auto turns a thrown exception into one of these errors, and
 * the static factories build the common cases. ChannelError and ServiceUnavailable errors carry a
 * nested cause error, DSChannelErr or DSDownErr, whose own type gives the detail. toString appends
 * whatever context was set.
 */
package std.datasource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;

import std.Err;
import std.Optional;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The error of every data source operation. Besides its type it can name the entry it is about:
 * the id, the data source id and the path.
 */
public class DSErr extends Err<DSErr.DSErrType> {

	/**
	 * The three context fields stay null until a setter runs; the getters turn null into none, and
	 * toString leaves null ones out.
	 */
	private Id mId;
	private String mDataSourceId;
	private Path mPath;

	public DSErr (DSErrType type) {
		super(type);
	}

	public DSErr (DSErrType type, String message) {
		super(type, message);
	}

	public DSErr (DSErrType type, Throwable cause) {
		super(type, cause);
	}

	public DSErr (DSErrType type, Err<?> cause) {
		super(type, cause);
	}

	public DSErr (DSErrType type, String message, Throwable cause) {
		super(type, message, cause);
	}

	public DSErr (DSErrType type, String message, Err<?> cause) {
		super(type, message, cause);
	}

	/**
	 * Maps an exception to the error type it stands for; unknown exceptions become a channel
	 * error of kind Other.
	 */
	public static DSErr auto (Throwable t) {
		// A DSErr carried inside an ErrException is returned unchanged, so an error rethrown
		// through exception-based code keeps its type and context instead of being wrapped again.
		if (t instanceof Err.ErrException && ((Err.ErrException) t).getErr() instanceof DSErr) {
			return (DSErr) ((Err.ErrException) t).getErr();
		}
		// Every exception checked before the generic IOException branch is itself an IOException,
		// except SecurityException. Moving that branch up would turn missing files, denied access
		// and network failures into plain ChannelErrors.
		if (t instanceof FileNotFoundException || t instanceof NoSuchFileException) {
			return new DSErr(DSErrType.ResourceNotFound, t);
		}
		if (t instanceof AccessDeniedException || t instanceof SecurityException) {
			return new DSErr(DSErrType.PermissionDenied, t);
		}
		if (t instanceof FileAlreadyExistsException) {
			return new DSErr(DSErrType.NotUnique, t);
		}
		if (t instanceof UnknownHostException || t instanceof ConnectException || t instanceof SocketTimeoutException) {
			return new DSErr(DSErrType.ServiceUnavailable, t);
		}
		if (t instanceof IOException) {
			// a full device is only told by the message
			String m = t.getMessage();
			// An IOException with the message "No space left on device" gives NoSpaceLeft. A null
			// message, or any other text, falls through to a ChannelError with an Io cause.
			if (m != null && (m.contains("ENOSPC") || m.contains("No space left"))) {
				return new DSErr(DSErrType.NoSpaceLeft, t);
			}
			return new DSErr(DSErrType.ChannelError, new DSChannelErr(DSChannelErrType.Io, t));
		}
		if (t instanceof InterruptedException) {
			// the interrupt stays in the trace, where Lang.isInterrupt finds it
			return new DSErr(DSErrType.ChannelError, new DSChannelErr(DSChannelErrType.Io, t));
		}
		// Anything else, for example an IllegalStateException, becomes a ChannelError whose nested
		// cause has type Other.
		return DSChannelErr.createFromOther(t);
	}

	public static DSErr invalidAbstraction (Class<?> abstraction) {
		return new DSErr(DSErrType.AbstractionNotAvailable, "abstraction not available: " + abstraction.getName());
	}

	public static DSErr invalidQuery (DSQuery.Query query) {
		return new DSErr(DSErrType.QueryNotSupported, "query not supported: " + query);
	}

	public static DSErr invalidIsolationLevel (DataSource.IsolationLevel level) {
		return new DSErr(DSErrType.UnsupportedIsolationLevel, "isolation level not supported: " + level);
	}

	public static DSErr channelIoErr (Err<?> cause) {
		return new DSErr(DSErrType.ChannelError, new DSChannelErr(DSChannelErrType.Io, cause));
	}

	public static DSErr channelIoErr (String message, Throwable cause) {
		return new DSErr(DSErrType.ChannelError, new DSChannelErr(DSChannelErrType.Io, message, cause));
	}

	/**
	 * This builds the error through the two-argument overload, then attaches the data source id
	 * and path so that toString reports them.
	 */
	public static DSErr channelIoErr (String message, Throwable cause, String dataSourceId, Path path) {
		DSErr err = channelIoErr(message, cause);
		err.setDataSourceId(dataSourceId);
		err.setPath(path);
		return err;
	}

	/**
	 * The service is down for a while.
	 */
	public static DSErr downErr (String message) {
		// String.valueOf turns a null message into the text "null" rather than passing null on.
		return new DSErr(DSErrType.ServiceUnavailable, new DSDownErr(DSDownErrType.TemporarilyUnavailable, String.valueOf(message)));
	}

	public static DSErr downErr (Throwable cause) {
		return new DSErr(DSErrType.ServiceUnavailable, new DSDownErr(DSDownErrType.TemporarilyUnavailable, cause));
	}

	/**
	 * The service refuses because of too many requests.
	 */
	public static DSErr throttleErr (String message) {
		// This has the same outer type as downErr; only the nested DSDownErrType, Throttle or
		// TemporarilyUnavailable, tells the two apart.
		return new DSErr(DSErrType.ServiceUnavailable, new DSDownErr(DSDownErrType.Throttle, String.valueOf(message)));
	}

	public Optional<Id> getId () {
		return mId == null ? Optional.none() : Optional.some(mId);
	}

	public void setId (Id id) {
		mId = id;
	}

	public Optional<String> getDataSourceId () {
		return mDataSourceId == null ? Optional.none() : Optional.some(mDataSourceId);
	}

	public void setDataSourceId (String dataSourceId) {
		mDataSourceId = dataSourceId;
	}

	public void setPath (Path path) {
		mPath = path;
	}

	@Override
	public String toString () {
		// The context is appended in a fixed order: dataSource, then id, then path. For example,
		// an error with only the data source "local-fs" set ends with " dataSource=local-fs".
		String s = super.toString();
		if (mDataSourceId != null) s += " dataSource=" + mDataSourceId;
		if (mId != null) s += " id=" + mId;
		if (mPath != null) s += " path=" + mPath;
		return s;
	}

	public enum DSErrType {
		ResourceNotFound,
		ResourceLocked,
		NotUnique,
		NoData,
		NoSpaceLeft,
		PermissionDenied,
		AuthenticationDenied,
		AccountExpired,
		ProtocolError,
		UnsupportedProtocolVersion,
		ChannelError,
		ServiceUnavailable,
		QueryNotSupported,
		AbstractionNotAvailable,
		UnsupportedIsolationLevel
	}

	/**
	 * Cause of a ChannelError: the transport failed.
	 */
	public static class DSChannelErr extends Err<DSChannelErrType> {

		public DSChannelErr (DSChannelErrType type, Err<?> cause) {
			super(type, cause);
		}

		public DSChannelErr (DSChannelErrType type, Throwable cause) {
			super(type, cause);
		}

		public DSChannelErr (DSChannelErrType type, String message, Throwable cause) {
			super(type, message, cause);
		}

		/**
		 * This is the fallback of auto for exceptions it does not recognise.
		 */
		public static DSErr createFromOther (Throwable t) {
			return new DSErr(DSErrType.ChannelError, new DSChannelErr(DSChannelErrType.Other, t));
		}
	}

	public enum DSChannelErrType {
		Io,
		Other
	}

	/**
	 * Cause of a ServiceUnavailable: why the service is down.
	 */
	public static class DSDownErr extends Err<DSDownErrType> {

		public DSDownErr (DSDownErrType type, String message) {
			super(type, message);
		}

		public DSDownErr (DSDownErrType type, Throwable cause) {
			super(type, cause);
		}
	}

	public enum DSDownErrType {
		Throttle,
		TemporarilyUnavailable
	}
}
