/*
 * Holds suppliers for a field's initial and candidate values, plus a selectable flag.
 */
package net.obnevex.nops.desktop.util;

import java.util.function.Supplier;

public class FieldValueInfo {
    Supplier<Object> initValueSupplier;
    Supplier<Object[]> valuesSupplier;
    boolean selectable;
}
