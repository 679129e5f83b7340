/*
 * Describes one parameter of an action: its position, name, type, a supplier of its initial value,
 * and help printing.
 */
package net.obnevex.nops.api;

import java.util.function.Supplier;

import net.obnevex.nuts.io.NPrintStream;

public interface NOpsetActionParam {
    int index();

    String getName();

    Class getType();

    Supplier<Object> initialValueSupplier();

    Object initialValue();

    void printHelp(NPrintStream out, boolean shortHelp, String prefix);
}
