package std;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import std.concurrent.AsyncErr;

/**
 * Language helpers: pattern matching by type, walking the causes of errors ("trace"), and small
 * utilities.
 */
public final class Lang {
	private Lang() {
	}

	/**
	 * A case of match/matchTrace: applies to a value it accepts.
	 */
	public interface Case<R> {
		boolean accepts(Object value);

		R apply(Object value);
	}

	/**
	 * The fallback of match/matchTrace, applied to the matched value when no case accepts it.
	 */
	public interface Unmatched<T, R> {
		R apply(T value);
	}

	public static <T, R> Unmatched<T, R> unmatched(final Function<R, T> fn) {
		return fn::apply;
	}

	/**
	 * accepts instances of the given class
	 */
	public static <M, R> Case<R> is(final Class<M> cls, final Function<R, M> fn) {
		return new Case<R>() {
			@Override
			public boolean accepts(Object value) {
				return cls.isInstance(value);
			}

			@Override
			public R apply(Object value) {
				return fn.apply(cls.cast(value));
			}
		};
	}

	/**
	 * accepts Errs of the given class whose type is the given one
	 */
	public static <M extends Err<?>, R> Case<R> is(final Class<M> cls, final Object type, final Function<R, M> fn) {
		return new Case<R>() {
			@Override
			public boolean accepts(Object value) {
				return cls.isInstance(value) && ((Err<?>) value).getType() == type;
			}

			@Override
			public R apply(Object value) {
				return fn.apply(cls.cast(value));
			}
		};
	}

	/**
	 * accepts interruptions: an InterruptedException or an AsyncErr of type Interrupted
	 */
	public static <R> Case<R> isInterrupt(final Function<R, Object> fn) {
		return new Case<R>() {
			@Override
			public boolean accepts(Object value) {
				return value instanceof InterruptedException
						|| (value instanceof AsyncErr && ((AsyncErr) value).getType() == AsyncErr.AsyncErrType.Interrupted);
			}

			@Override
			public R apply(Object value) {
				return fn.apply(value);
			}
		};
	}

	/**
	 * Applies the first case accepting the value itself, else the fallback.
	 */
	@SafeVarargs
	public static <T, R> R match(final T value, final Unmatched<? super T, ? extends R> unmatched, final Case<? extends R>... cases) {
		for (Case<? extends R> c : cases) {
			if (c.accepts(value)) return c.apply(value);
		}
		return unmatched.apply(value);
	}

	/**
	 * Walks the trace of the value (see trace()) from the outside in; at each element the first
	 * accepting case is applied. Without any accepting element the fallback gets the value.
	 */
	@SafeVarargs
	public static <T, R> R matchTrace(final T value, final Unmatched<? super T, ? extends R> unmatched, final Case<? extends R>... cases) {
		for (Object element : trace(value)) {
			for (Case<? extends R> c : cases) {
				if (c.accepts(element)) return c.apply(element);
			}
		}
		return unmatched.apply(value);
	}

	/**
	 * The chain of causes of a Throwable or an Err, starting with the value itself. An ErrException
	 * is followed by its Err, an Err by its cause (Err or Throwable), a Throwable by getCause().
	 */
	public static List<Object> trace(final Object value) {
		if (value == null) return Collections.emptyList();
		final List<Object> trace = new ArrayList<>();
		final Map<Object, Boolean> seen = new IdentityHashMap<>();
		Object current = value;
		while (current != null && seen.put(current, Boolean.TRUE) == null) {
			trace.add(current);
			if (current instanceof Err.ErrException) {
				current = ((Err.ErrException) current).getErr();
			} else if (current instanceof Err) {
				current = ((Err<?>) current).getCause();
			} else if (current instanceof Throwable) {
				current = ((Throwable) current).getCause();
			} else {
				current = null;
			}
		}
		return trace;
	}

	/**
	 * @return true if an element of the trace is an instance of any of the classes
	 */
	public static boolean traceContains(final Object value, final Class<?>... classes) {
		for (Object element : trace(value)) {
			for (Class<?> cls : classes) {
				if (cls.isInstance(element)) return true;
			}
		}
		return false;
	}

	/**
	 * @return the outermost element of the trace which is an instance of cls, or null
	 */
	public static <T> T firstInTrace(final Object value, final Class<T> cls) {
		for (Object element : trace(value)) {
			if (cls.isInstance(element)) return cls.cast(element);
		}
		return null;
	}

	/**
	 * Destroys the given object if it is Destroyable; anything else (and null) holds nothing to
	 * destroy.
	 */
	public static void destroy(final Object object) {
		if (object instanceof Destroyable) ((Destroyable) object).destroy();
	}

	/**
	 * Prints a line to stdout, each {} replaced by the next argument.
	 */
	public static void println(final String format, final Object... args) {
		System.out.println(format(format, args));
	}

	public static void printCallStack(final String message) {
		new Throwable(message).printStackTrace(System.out);
	}

	static String format(final String format, final Object... args) {
		if (args == null || args.length == 0) return format;
		final StringBuilder sb = new StringBuilder();
		int from = 0;
		int argIdx = 0;
		int at;
		while (argIdx < args.length && (at = format.indexOf("{}", from)) >= 0) {
			sb.append(format, from, at).append(args[argIdx++]);
			from = at + 2;
		}
		return sb.append(format.substring(from)).toString();
	}

	/**
	 * Throws the given throwable, checked or not, without declaring it.
	 */
	public static void throwUncheckedException(final Throwable t) {
		Lang.<RuntimeException>sneakyThrow(t);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void sneakyThrow(final Throwable t) throws E {
		throw (E) t;
	}

	public static void sleep(final long duration, final TimeUnit unit) {
		try {
			unit.sleep(duration);
		} catch (InterruptedException e) {
			// the caller goes on; the thread stays interrupted
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * big endian bytes of the number
	 */
	public static byte[] getBytes(final long number) {
		return ByteBuffer.allocate(8).putLong(number).array();
	}

	public static byte[] getBytes(final int number) {
		return ByteBuffer.allocate(4).putInt(number).array();
	}

	public static int compare(final long a, final long b) {
		return Long.compare(a, b);
	}
}
