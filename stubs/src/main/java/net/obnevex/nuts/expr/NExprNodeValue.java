// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

import net.obnevex.nuts.util.NOptional;

/** A call argument: its node and its evaluated value. */
public interface NExprNodeValue {
    NExprNode node();

    NOptional<Object> value();
}
