package h.a.v2;

/**
 * Static entry points that forward to the implementing classes of this package.
 */
public final class g_2 {
    /**
     * Each method forwards to a different class of this package; keep the pairing when renaming.
     */
    public static final <T> r<T> a(m<T> source) {
        return l.a(source);
    }

    public static final <T> v<T> b(n<T> source) {
        return l.b(source);
    }

    /**
     * c and g both go to h_2, but to a and b, matching their block types.
     */
    public static final <T> e_2<T> c(g.y.c.p<? super h.a.u2.t<? super T>, ? super g.v.d_2<? super g.r>, ? extends Object> block) {
        return h_2.a(block);
    }

    public static final <T> e_2<T> d(e_2<? extends T> flow) {
        return j.a(flow);
    }

    public static final <T> Object e(f_2<? super T> collector, h.a.u2.v<? extends T> channel, g.v.d_2<? super g.r> continuation) {
        return i.b(collector, channel, continuation);
    }

    public static final void f(f_2<?> collector) {
        k.a(collector);
    }

    public static final <T> e_2<T> g(g.y.c.p<? super f_2<? super T>, ? super g.v.d_2<? super g.r>, ? extends Object> block) {
        return h_2.b(block);
    }
}
