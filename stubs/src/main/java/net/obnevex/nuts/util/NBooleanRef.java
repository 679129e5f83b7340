// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

public class NBooleanRef {
    private boolean value;

    private NBooleanRef(boolean value) { this.value = value; }

    public static NBooleanRef of(boolean v) { return new NBooleanRef(v); }

    public static NBooleanRef ofFalse() { return new NBooleanRef(false); }

    public boolean get() { return value; }

    public NBooleanRef set(boolean v) {
        value = v;
        return this;
    }

    public NBooleanRef set() { return set(true); }
}
