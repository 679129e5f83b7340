// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

import java.util.List;

public interface NExprCallContext {
    String name();

    List<NExprNodeValue> args();

    NExprContext context();
}
