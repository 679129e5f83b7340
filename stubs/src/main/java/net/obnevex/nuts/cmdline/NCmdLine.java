// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.cmdline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NOptional;

/** A mutable cursor over command line arguments. */
public class NCmdLine {
    private final List<String> args;

    private NCmdLine(List<String> args) { this.args = args; }

    public static NCmdLine of(String... args) { return new NCmdLine(new ArrayList<>(Arrays.asList(args == null ? new String[0] : args))); }

    public boolean isEmpty() { return args.isEmpty(); }

    /** The next argument, not consumed. */
    public NOptional<NArg> peek() { return NOptional.ofNamed(args.isEmpty() ? null : NArg.of(args.get(0)), "argument"); }

    /** Starts the match clauses for the next argument. */
    public NCmdLineMatcher matcher() { return new NCmdLineMatcher(this); }

    /**
     * Consumes the next argument; without "=value", the following argument becomes its value when
     * it is not an option (required: it must exist).
     */
    NArg next(boolean valueRequired) {
        NArg a = NArg.of(args.remove(0));
        if (!a.hasValue() && !args.isEmpty() && !(valueRequired ? args.get(0).startsWith("--") : args.get(0).startsWith("-"))) {
            a = a.withValue(args.remove(0));
        }
        if (valueRequired && !a.hasValue()) {
            throwMissingArgument(a.key() + " value");
        }
        return a;
    }

    public void throwMissingArgument(String name) { throw new NIllegalArgumentException(NMsg.ofC("missing argument %s", name)); }

    public void throwUnexpectedArgument(NMsg msg) {
        throw new NIllegalArgumentException(args.isEmpty() ? msg : NMsg.ofC("unexpected argument %s: %s", args.get(0), msg));
    }
}
