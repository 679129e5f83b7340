// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.cmdline;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.obnevex.nuts.text.NMsg;

/**
 * Match clauses for the next argument: with(names) or withCondition(c) selects it, then
 * matchEntry (value required), matchFlag or matchAny (value optional) consumes it and calls the
 * consumer. Only the first matching clause runs.
 */
public class NCmdLineMatcher {
    private final NCmdLine cmdLine;
    private String[] names;
    private Predicate<NCmdLine> condition;
    private boolean matched;

    NCmdLineMatcher(NCmdLine cmdLine) { this.cmdLine = cmdLine; }

    public NCmdLineMatcher with(String... names) {
        this.names = names;
        return this;
    }

    public NCmdLineMatcher withCondition(Predicate<NCmdLine> c) {
        this.condition = c;
        return this;
    }

    public NCmdLineMatcher matchEntry(Consumer<NArg> c) { return match(c, true); }

    public NCmdLineMatcher matchFlag(Consumer<NArg> c) { return match(c, false); }

    public NCmdLineMatcher matchAny(Consumer<NArg> c) { return match(c, false); }

    private NCmdLineMatcher match(Consumer<NArg> c, boolean valueRequired) {
        if (!matched && !cmdLine.isEmpty()) {
            String key = cmdLine.peek().get().key();
            if ((names == null || Arrays.asList(names).contains(key)) && (condition == null || condition.test(cmdLine))) {
                matched = true;
                c.accept(cmdLine.next(valueRequired));
            }
        }
        names = null;
        condition = null;
        return this;
    }

    /** Ends the clauses: throws when no clause consumed the argument. */
    public boolean requireDefaults() {
        if (!matched && !cmdLine.isEmpty()) {
            cmdLine.throwUnexpectedArgument(NMsg.ofC("not supported"));
        }
        return matched;
    }
}
