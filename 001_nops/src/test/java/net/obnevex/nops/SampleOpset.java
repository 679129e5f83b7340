/*
 * Test opset whose hooks and actions exercise the framework: setup and before append to the shared
 * calls list, greet takes parameters with initial-value expressions, and the onlyif, enabled-check
 * and failing actions cover conditions and errors.
 */
package net.obnevex.nops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.obnevex.nops.api.NOpsAction;
import net.obnevex.nops.api.NOpsBeforeAllAction;
import net.obnevex.nops.api.NOpsBeforeEachAction;
import net.obnevex.nops.api.NOpsParam;
import net.obnevex.nops.api.NOpset;
import net.obnevex.nops.api.NOpsetInfo;
import net.obnevex.nuts.io.NOut;

@NOpsetInfo(name = "Sample", shortDescription = "opset of the tests")
public class SampleOpset implements NOpset {
    /**
     * Static, so every instance appends to one list; nothing here clears it, so entries pile up
     * across runs in the same JVM.
     */
    static final List<String> calls = new ArrayList<>();

    @NOpsBeforeAllAction
    protected void setup() {
        calls.add("setup");
    }

    @NOpsBeforeEachAction
    protected void before() {
        calls.add("before");
    }

    @NOpsAction(shortDescription = "greets")
    public void greet(@NOpsParam(value = "who", initialValue = "defaultWho(\"world\")") String who, @NOpsParam(value = "tags", initialValue = "['t1','t2']") String[] tags, Options options) {
        NOut.println("hello " + who + " " + Arrays.toString(tags) + " " + options.count + options.name);
    }

    public String defaultWho(String s) {
        return s;
    }

    @NOpsAction(onlyif = "level() > 2")
    public void expert() {
    }

    public int level() {
        return 1;
    }

    /**
     * rank('a') gives 3 only if the String overload is picked; the Object overload gives 1 and the
     * condition fails.
     */
    @NOpsAction(onlyif = "rank('a') > 2")
    public void ranked() {
    }

    public int rank(String s) {
        return 3;
    }

    public int rank(Object o) {
        return 1;
    }

    @NOpsAction
    public void secret() {
    }

    public boolean isEnabledSecret() {
        return false;
    }

    @NOpsAction(shortDescription = "fails")
    public void fail() {
        failure();
    }

    public void failure() {
        throw new IllegalStateException("failed");
    }

    public static class Options {
        public int count;
        public String name;
        public TimeUnit unit;
        public TimeUnit[] units;
    }
}
