// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

/** Trace of a command's work: printed to standard output. */
public final class NTrace {
    private NTrace() { }

    public static void println(Object msg) { NOut.println(msg); }
}
