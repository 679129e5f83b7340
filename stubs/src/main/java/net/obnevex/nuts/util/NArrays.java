// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

public final class NArrays {
    private NArrays() {}

    /** [first, others...]. */
    public static Object[] concat(Object first, Object... others) {
        int n = others == null ? 0 : others.length;
        Object[] r = new Object[n + 1];
        r[0] = first;
        if (n > 0) {
            System.arraycopy(others, 0, r, 1, n);
        }
        return r;
    }
}
