// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.Objects;
import java.util.function.Supplier;
import net.obnevex.nuts.text.NMsg;

/** Checks that throw NIllegalArgumentException with a message naming the value. */
public final class NAssert {
    private NAssert() {}

    public static <T> T requireNamedNonNull(T value, String name) {
        if (value == null) {
            throw new NIllegalArgumentException(NMsg.ofC("%s should not be null", name));
        }
        return value;
    }

    public static <T> T requireNamedNonBlank(T value, String name) {
        if (NBlankable.isBlank(value)) {
            throw new NIllegalArgumentException(NMsg.ofC("%s should not be blank", name));
        }
        return value;
    }

    public static String requireNonBlank(String value, String name) { return requireNamedNonBlank(value, name); }

    public static void requireNamedTrue(boolean value, String name) {
        if (!value) {
            throw new NIllegalArgumentException(NMsg.ofC("%s should be true", name));
        }
    }

    public static void requireTrue(boolean value, Supplier<NMsg> msg) {
        if (!value) {
            throw new NIllegalArgumentException(msg.get());
        }
    }

    public static void requireEquals(Object a, Object b, String name) {
        if (!Objects.equals(a, b)) {
            throw new NIllegalArgumentException(NMsg.ofC("%s: expected %s but was %s", name, b, a));
        }
    }
}
