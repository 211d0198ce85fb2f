package h.a.u2;

/**
 * Static entry point that forwards to {@link l}.
 */
public final class k {
    /**
     * Delegates to l.a with both arguments unchanged and returns nothing.
     */
    public static final void a(v<?> channel, Throwable cause) {
        l.a(channel, cause);
    }
}
