// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public final class NBlankable {
    private NBlankable() {}

    /**
     * True for null, blank text, empty collections/maps/arrays, empty optionals and for values
     * whose public {@code isBlank()} says so (NId, NVersion...).
     */
    public static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Optional) {
            return ((Optional<?>) value).isEmpty();
        }
        if (value instanceof NOptional) {
            return !((NOptional<?>) value).isPresent();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        try {
            Method m = value.getClass().getMethod("isBlank");
            if (m.getReturnType() == boolean.class) {
                return (Boolean) m.invoke(value);
            }
        } catch (ReflectiveOperationException ignored) {
            // no isBlank(): a plain value is never blank
        }
        return false;
    }

    public static boolean isNonBlank(Object value) { return !isBlank(value); }
}
