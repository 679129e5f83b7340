// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

import net.obnevex.nuts.util.NOptional;

@FunctionalInterface
public interface NExprFunctionResolver {
    /** args are the evaluated argument values (null when unknown). */
    NOptional<NExprFunction> resolveFunction(String name, Object[] args, NExprContext context);
}
