// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

import java.util.Map;
import net.obnevex.nuts.util.NOptional;

public interface NExprVarResolver {
    NOptional<Object> resolveVar(String name, NExprContext context);

    /** Looks names up in the map; "a.b" also navigates nested maps. */
    static NExprVarResolver ofMap(Map<String, ?> vars) {
        return (name, context) -> {
            if (vars.containsKey(name)) {
                return NOptional.ofNamed(vars.get(name), name);
            }
            Object v = vars;
            for (String p : name.split("\\.")) {
                v = v instanceof Map ? ((Map<?, ?>) v).get(p) : null;
            }
            return NOptional.ofNamed(v, name);
        };
    }
}
