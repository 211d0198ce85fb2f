package h.a;

/**
 * Static entry points that forward to {@link h_2}.
 */
public final class g_2 {
    /**
     * Forwards all four arguments unchanged to h_2.a and returns its result as is.
     */
    public static final t1 a(k0 scope, g.v.g_2 context, m0 start,
            g.y.c.p<? super k0, ? super g.v.d_2<? super g.r>, ? extends Object> block) {
        return h_2.a(scope, context, start, block);
    }

    /**
     * Passes mask and marker through untouched; nothing is read here.
     */
    public static t1 b(k0 scope, g.v.g_2 context, m0 start, g.y.c.p block, int mask, Object marker) {
        return h_2.b(scope, context, start, block, mask, marker);
    }

    /**
     * The Object returned by h_2.c comes back unchanged.
     */
    public static final <T> Object c(g.v.g_2 context,
            g.y.c.p<? super k0, ? super g.v.d_2<? super T>, ? extends Object> block,
            g.v.d_2<? super T> continuation) {
        return h_2.c(context, block, continuation);
    }
}
