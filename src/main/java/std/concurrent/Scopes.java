package std.concurrent;

/**
 * Opens and closes scopes; see Exec.inScope.
 */
public final class Scopes {
	private Scopes() {
	}

	public static Scope enter(Object owner) {
		return new Scope(owner);
	}

	public static void leave(Scope scope) {
		scope.leave();
	}
}
