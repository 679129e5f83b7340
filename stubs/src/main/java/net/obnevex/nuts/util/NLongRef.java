// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

public class NLongRef {
    private long value;

    NLongRef(long value) { this.value = value; }

    public long get() { return value; }

    public NLongRef inc() {
        value++;
        return this;
    }
}
