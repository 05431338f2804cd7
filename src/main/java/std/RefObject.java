package std;

/**
 * Mutable object holder with no synchronization, e.g. to hand a value out of a lambda.
 */
public final class RefObject<T> {
	private T mValue;

	public RefObject() {
	}

	public RefObject(T value) {
		mValue = value;
	}

	public T get() {
		return mValue;
	}

	public void set(T value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return String.valueOf(mValue);
	}
}
