/*
 * Converts a name to lower kebab case for use as a key.
 */
package net.obnevex.nops.util;

import net.obnevex.nuts.util.NNameFormat;

public class NOpsUtils {

    public static String keyOf(String name) {
        return NNameFormat.LOWER_KEBAB_CASE.format(name);
    }

}
