// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

/** Standard output (System.out as it is at call time). */
public final class NOut {
    private NOut() { }

    public static void println(Object msg) { out().println(msg); }

    public static NPrintStream out() { return new NPrintStream(System.out); }
}
