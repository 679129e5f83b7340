// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

public class NRef<T> {
    public static NIntRef ofInt(int v) { return new NIntRef(v); }

    public static NLongRef ofLong(long v) { return new NLongRef(v); }
}
