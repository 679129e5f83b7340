/*
 * Common view of a value: a raw element plus a string evaluation. of picks StringVal for string
 * elements and AnyVal otherwise, and evalBoolean falls back to false.
 */
package net.obnevex.nops.util.vals;

import java.util.function.Function;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.util.NLiteral;

public interface Val {
    NElement raw();

    String evalString();

    default boolean evalBoolean() {
        return NLiteral.of(evalString()).asBoolean().orElse(false);
    }

    static Val of(NElement e, Function<String, Val> varsMapper) {
        if (e.isString()) {
            return new StringVal(e, varsMapper);
        }
        return new AnyVal(e, varsMapper);
    }
}
