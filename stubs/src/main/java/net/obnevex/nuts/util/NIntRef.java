// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

public class NIntRef {
    private int value;

    NIntRef(int value) { this.value = value; }

    public int get() { return value; }

    public NIntRef inc() {
        value++;
        return this;
    }
}
