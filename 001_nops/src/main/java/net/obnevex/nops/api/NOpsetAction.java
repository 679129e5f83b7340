/*
 * Describes one method of an opset, either a runnable action or one of its hooks, with its
 * parameters, help output and a count of calls; Mode tells the three kinds apart.
 */
package net.obnevex.nops.api;

import java.lang.reflect.Method;

import net.obnevex.nuts.io.NPrintStream;

public interface NOpsetAction {
    enum Mode {
        ACTION,
        BEFORE_ALL,
        BEFORE_EACH,
    }

    Mode mode();

    NOpsetDef opset();

    String getName();

    String getLabel();

    String getShortDescription();

    String getLongDescription();

    NOpsetActionParam[] getParams();

    NOpsetActionParam getParam(int index);

    boolean isEnabled();

    long getInvocationCount();

    void runCommand(Object... params);

    void printHelp(NPrintStream out, boolean shortHelp, String prefix);
}
