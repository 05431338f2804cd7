package std;

/**
 * A value which may be absent. Unlike a Result, absence carries no error.
 */
public final class Optional<T> {
	private static final Optional<?> NONE = new Optional<>(null);

	private final T mValue;

	private Optional(T value) {
		mValue = value;
	}

	/**
	 * @return an Optional holding value, or none() if value is null
	 */
	public static <T> Optional<T> some(T value) {
		return value == null ? none() : new Optional<>(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> Optional<T> none() {
		return (Optional<T>) NONE;
	}

	public boolean isPresent() {
		return mValue != null;
	}

	public boolean isEmpty() {
		return mValue == null;
	}

	/**
	 * @throws Panic if there is no value
	 */
	public T get() throws Panic {
		if (mValue == null)
			throw new Panic("calling get() on an empty Optional");
		return mValue;
	}

	/**
	 * @return the value or null
	 */
	public T asNullable() {
		return mValue;
	}

	public T getOrDefault(T defaultValue) {
		return mValue != null ? mValue : defaultValue;
	}

	/**
	 * The supplier is only asked when there is no value.
	 */
	public T getOrDefault(Supplier<? extends T> defaultValue) {
		return mValue != null ? mValue : defaultValue.get();
	}

	/**
	 * Hands the value to the procedure, if there is one. What the procedure throws is thrown on
	 * unchecked.
	 */
	public void onPresent(ExceptionalProcedure<? super T, ?> procedure) {
		if (mValue == null) return;
		try {
			procedure.apply(mValue);
		} catch (Throwable t) {
			Lang.throwUncheckedException(t);
		}
	}

	/**
	 * @throws E the exception the supplier creates, if there is no value
	 */
	public <E extends Throwable> T getOrThrow(Supplier<E> exception) throws E {
		if (mValue == null) throw exception.get();
		return mValue;
	}

	public <R> Optional<R> map(Function<R, ? super T> fn) {
		return mValue == null ? none() : some(fn.apply(mValue));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Optional)) return false;
		final Object other = ((Optional<?>) o).mValue;
		return mValue == null ? other == null : mValue.equals(other);
	}

	@Override
	public int hashCode() {
		return mValue == null ? 0 : mValue.hashCode();
	}

	@Override
	public String toString() {
		return mValue == null ? "none" : "some(" + mValue + ")";
	}
}
