package de.brilaro.core.lang;

/**
 * Helpers for objects and for the cause chains of throwables.
 */
public final class Objects {
    private Objects() {
    }

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * True if the throwable or one of its causes or suppressed throwables is of the given type.
     */
    public static boolean traceContains(Throwable t, Class<? extends Throwable> type) {
        return getInTrace(t, type) != null;
    }

    /**
     * True if the throwable or one of its causes has a class of the given name (or a subclass).
     */
    public static boolean traceContains(Throwable t, String className) {
        return find(t, x -> {
            for (Class<?> c = x.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getName().equals(className)) {
                    return true;
                }
            }
            return false;
        }, new java.util.IdentityHashMap<>()) != null;
    }

    /**
     * True if the message of the throwable or of one of its causes contains the text.
     */
    public static boolean traceContainsMessage(Throwable t, String text) {
        return find(t, x -> x.getMessage() != null && x.getMessage().contains(text), new java.util.IdentityHashMap<>()) != null;
    }

    /**
     * The first throwable of the given type in the trace, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> T getInTrace(Throwable t, Class<T> type) {
        return (T) find(t, type::isInstance, new java.util.IdentityHashMap<>());
    }

    public static HashCalculator getHashCalculator() {
        return new DefaultHashCalculator("SHA-1");
    }

    private static Throwable find(Throwable t, Predicate<Throwable> test, java.util.Map<Throwable, Boolean> seen) {
        if (t == null || seen.put(t, Boolean.TRUE) != null) {
            return null;
        }
        if (test.apply(t)) {
            return t;
        }
        Throwable r = find(t.getCause(), test, seen);
        if (r != null) {
            return r;
        }
        for (Throwable s : t.getSuppressed()) {
            r = find(s, test, seen);
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
