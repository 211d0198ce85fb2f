package h.a.w2;

/**
 * Static entry points that forward to {@link h0} and {@link i0}.
 */
public final class g0 {
    /**
     * Only a and d go to h0; the rest go to i0.
     */
    public static final int a() {
        return h0.a();
    }

    /**
     * The property name, default and bounds reach i0.a unchanged; nothing is checked here.
     */
    public static final int b(String propertyName, int defaultValue, int minValue, int maxValue) {
        return i0.a(propertyName, defaultValue, minValue, maxValue);
    }

    public static final long c(String propertyName, long defaultValue, long minValue, long maxValue) {
        return i0.b(propertyName, defaultValue, minValue, maxValue);
    }

    public static final String d(String propertyName) {
        return h0.b(propertyName);
    }

    public static final boolean e(String propertyName, boolean defaultValue) {
        return i0.c(propertyName, defaultValue);
    }

    /**
     * f and g take the same arguments as b and c, plus mask and marker passed through untouched.
     */
    public static int f(String propertyName, int defaultValue, int minValue, int maxValue, int mask, Object marker) {
        return i0.d(propertyName, defaultValue, minValue, maxValue, mask, marker);
    }

    public static long g(String propertyName, long defaultValue, long minValue, long maxValue, int mask, Object marker) {
        return i0.e(propertyName, defaultValue, minValue, maxValue, mask, marker);
    }
}
