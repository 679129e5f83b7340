// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

import java.util.ArrayList;
import java.util.List;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

/** Builds an expression context from variable and function resolvers. */
public class NExprContextBuilder {
    private final List<NExprVarResolver> vars = new ArrayList<>();
    private final List<NExprFunctionResolver> functions = new ArrayList<>();

    public static NExprContextBuilder of() { return new NExprContextBuilder(); }

    /** The operators (! - && || == != < <= > >= + - * /) and literals are always available. */
    public NExprContextBuilder declareBuiltins() { return this; }

    public NExprContextBuilder declareFunctions(NExprFunctionResolver resolver) {
        functions.add(resolver);
        return this;
    }

    public NExprContextBuilder declareVars(NExprVarResolver resolver) {
        vars.add(resolver);
        return this;
    }

    public NExprContext build() { return new Ctx(new ArrayList<>(vars), new ArrayList<>(functions)); }

    public NExprContext buildMutable() { return build(); }

    private static class Ctx implements NExprContext {
        private final List<NExprVarResolver> vars;
        private final List<NExprFunctionResolver> functions;

        Ctx(List<NExprVarResolver> vars, List<NExprFunctionResolver> functions) {
            this.vars = vars;
            this.functions = functions;
        }

        @Override
        public NOptional<NExprNode> parse(String expression) {
            try {
                return NOptional.of(new NExprParser(expression).parse());
            } catch (IllegalArgumentException e) {
                return NOptional.ofError(NMsg.ofC("invalid expression %s: %s", expression, e.getMessage()));
            }
        }

        @Override
        public NExprTemplate ofTemplate() { return new NMoustacheTemplate(this); }

        @Override
        public NOptional<Object> resolveVar(String name) {
            for (NExprVarResolver r : vars) {
                NOptional<Object> v = r.resolveVar(name, this);
                if (v != null && v.isPresent()) {
                    return v;
                }
            }
            return NOptional.ofNamedEmpty(name);
        }

        @Override
        public NOptional<NExprFunction> resolveFunction(String name, Object[] args) {
            for (NExprFunctionResolver r : functions) {
                NOptional<NExprFunction> f = r.resolveFunction(name, args, this);
                if (f != null && f.isPresent()) {
                    return f;
                }
            }
            return NOptional.ofNamedEmpty("function " + name);
        }
    }
}
