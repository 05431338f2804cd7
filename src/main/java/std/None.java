package std;

/**
 * The value of a result that carries no value: Result&lt;None, Err&gt;.
 */
public final class None {
	public static final None NIL = new None();

	private None() {
	}

	@Override
	public String toString() {
		return "None";
	}
}
