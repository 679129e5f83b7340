/*
 * Combines two boolean suppliers into one that is true only when both are; the second is not
 * consulted when the first returns false.
 */
package net.obnevex.nops.util;

import java.util.function.BooleanSupplier;

public class AndBooleanSupplier implements BooleanSupplier {

    private final BooleanSupplier onlyif1;
    private final BooleanSupplier onlyif2;

    public AndBooleanSupplier(BooleanSupplier onlyif1, BooleanSupplier onlyif2) {
        this.onlyif1 = onlyif1;
        this.onlyif2 = onlyif2;
    }

    @Override
    public boolean getAsBoolean() {
        return onlyif1.getAsBoolean() && onlyif2.getAsBoolean();
    }
}
