// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

import java.io.PrintStream;
import java.util.Collection;

/** Plain-text printer over a java PrintStream: messages print as their plain text, a Collection prints one item per line. */
public class NPrintStream {
    private final PrintStream out;

    NPrintStream(PrintStream out) { this.out = out; }

    public NPrintStream println(Object msg) {
        if (msg instanceof Collection) {
            for (Object o : (Collection<?>) msg) {
                out.println(o);
            }
        } else {
            out.println(msg);
        }
        out.flush();
        return this;
    }
}
