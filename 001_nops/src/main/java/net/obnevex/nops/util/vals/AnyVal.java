/*
 * Wraps any element as a Val whose evaluation is just the element's toString, with no placeholder
 * substitution; raw() returns the wrapped element.
 */
package net.obnevex.nops.util.vals;

import java.util.function.Function;

import net.obnevex.nuts.elem.NElement;

public class AnyVal implements Val {

    NElement raw;
    Function<String, Val> vars;

    public AnyVal(NElement raw, Function<String, Val> vars) {
        this.raw = raw;
        this.vars = vars;
    }

    @Override
    public String evalString() {
        return raw.toString();
    }

    @Override
    public NElement raw() {
        return raw;
    }

    @Override
    public String toString() {
        return "Val{" + raw + '}';
    }

}
