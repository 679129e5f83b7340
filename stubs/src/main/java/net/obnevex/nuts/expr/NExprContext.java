// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

import net.obnevex.nuts.util.NOptional;

public interface NExprContext {
    /** Parses an expression; a syntax error gives an error optional. */
    NOptional<NExprNode> parse(String expression);

    NExprTemplate ofTemplate();

    /** The value of a variable, empty when unknown. */
    NOptional<Object> resolveVar(String name);

    /** The function for name called with these argument values, empty when unknown. */
    NOptional<NExprFunction> resolveFunction(String name, Object[] args);
}
