// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

import net.obnevex.nuts.util.NOptional;

@FunctionalInterface
public interface NExprNode {
    NOptional<Object> eval(NExprContext context);
}
