package std;

/**
 * Function interfaces of more than one parameter; the return type comes first.
 */
public final class Functions {
	private Functions() {
	}

	public interface Function2<R, P1, P2> {
		R apply(P1 p1, P2 p2);
	}
}
