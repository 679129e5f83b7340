// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

public interface NExprFunction {
    String name();

    Object eval(NExprCallContext context);

    static NExprFunction of(String name, NExprCallHandler handler) {
        return new NExprFunction() {
            public String name() { return name; }

            public Object eval(NExprCallContext context) { return handler.eval(context); }
        };
    }
}
