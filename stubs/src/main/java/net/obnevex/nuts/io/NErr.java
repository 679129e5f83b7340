// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

/** Standard error (System.err as it is at call time). */
public final class NErr {
    private NErr() { }

    public static void println(Object msg) { new NPrintStream(System.err).println(msg); }
}
