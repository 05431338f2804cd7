package std;

import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An error value: a type (usually an enum constant), an optional message and an optional cause,
 * which is either another Err or a Throwable. The call stack of its creation is kept, so
 * asException() shows where the error came from.
 */
public class Err<T> {
	private final T mType;
	private final String mMessage;
	private final Err<?> mCauseErr;
	private final Throwable mCauseThrowable;
	private final Throwable mOrigin;
	private final List<Throwable> mSuppressed = new CopyOnWriteArrayList<>();

	public Err(T type) {
		this(type, null, null, null);
	}

	/**
	 * An error whose type is a value of the given class, e.g. Err&lt;Throwable&gt;(Throwable.class, e).
	 * A Throwable type is also the cause.
	 */
	public Err(Class<T> typeClass, T type) {
		this(typeClass.cast(type), null, null, type instanceof Throwable ? (Throwable) type : null);
	}

	public Err(T type, String message) {
		this(type, message, null, null);
	}

	public Err(T type, Err<?> cause) {
		this(type, null, cause, null);
	}

	public Err(T type, Throwable cause) {
		this(type, null, null, cause);
	}

	public Err(T type, String message, Err<?> cause) {
		this(type, message, cause, null);
	}

	public Err(T type, String message, Throwable cause) {
		this(type, message, null, cause);
	}

	private Err(T type, String message, Err<?> causeErr, Throwable causeThrowable) {
		mType = type;
		mMessage = message;
		mCauseErr = causeErr;
		mCauseThrowable = causeThrowable;
		mOrigin = new Throwable();
	}

	public T getType() {
		return mType;
	}

	/**
	 * @return the message given on creation, otherwise null
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * @return the causing Err, if this error was created from one
	 */
	public Optional<Err<?>> getCauseErr() {
		return mCauseErr == null ? Optional.none() : Optional.some(mCauseErr);
	}

	/**
	 * @return the causing Err or Throwable, or null
	 */
	public Object getCause() {
		return mCauseErr != null ? mCauseErr : mCauseThrowable;
	}

	/**
	 * attaches a further failure, e.g. of a cleanup after this error; see Throwable.addSuppressed
	 */
	public void addSuppressed(Throwable t) {
		mSuppressed.add(t);
	}

	/**
	 * Converts this error into an exception whose cause chain follows the causes of this error.
	 */
	public ErrException asException() {
		return new ErrException(this, 0);
	}

	/**
	 * logs this error with the trace of its creation and its causes
	 */
	public void print() {
		LoggerFactory.getLogger(Err.class).warn(describe(), asException());
	}

	@Override
	public String toString() {
		final Object cause = getCause();
		return cause == null ? describe() : describe() + " <- " + cause;
	}

	/**
	 * class, type and message, without the causes
	 */
	private String describe() {
		final String s = getClass().getSimpleName() + ": " + mType;
		return mMessage == null ? s : s + " (" + mMessage + ")";
	}

	/**
	 * The exception form of an Err. Its stack trace is the one of the Err's creation, minus the
	 * given number of leading frames.
	 */
	public static class ErrException extends Exception {
		private final Err<?> mErr;

		public ErrException(Err<?> err, int skipFrames) {
			super(err.describe(), causeOf(err));
			mErr = err;
			final StackTraceElement[] trace = err.mOrigin.getStackTrace();
			final int skip = Math.min(Math.max(skipFrames, 0), trace.length);
			final StackTraceElement[] kept = new StackTraceElement[trace.length - skip];
			System.arraycopy(trace, skip, kept, 0, kept.length);
			setStackTrace(kept);
			for (Throwable t : err.mSuppressed) addSuppressed(t);
		}

		public Err<?> getErr() {
			return mErr;
		}

		private static Throwable causeOf(Err<?> err) {
			if (err.mCauseErr != null) return err.mCauseErr.asException();
			return err.mCauseThrowable;
		}
	}
}
