package h.a;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Static entry points that forward to {@link z1} and {@link y1}.
 */
public final class x1 {
    /**
     * Every method here only delegates; arguments and results pass through unchanged.
     */
    public static final u a(t1 parent) {
        return z1.a(parent);
    }

    /**
     * mask and marker reach z1.b without being read here.
     */
    public static u b(t1 parent, int mask, Object marker) {
        return z1.b(parent, mask, marker);
    }

    public static final void c(g.v.g_2 context, CancellationException cause) {
        z1.c(context, cause);
    }

    public static void d(g.v.g_2 context, CancellationException cause, int mask, Object marker) {
        z1.d(context, cause, mask, marker);
    }

    /**
     * This one goes to y1, not z1.
     */
    public static final void e(l<?> continuation, Future<?> future) {
        y1.a(continuation, future);
    }

    public static final void f(g.v.g_2 context) {
        z1.e(context);
    }

    public static final void g(t1 job) {
        z1.f(job);
    }
}
