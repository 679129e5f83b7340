// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;

public final class NExceptions {
    private NExceptions() {}

    private static Throwable unwrap(Throwable t) {
        while (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /** The message of the (unwrapped) error, or its toString() when it has none. */
    public static String getErrorMessage(Throwable t) {
        t = unwrap(t);
        if (t == null) {
            return null;
        }
        String m = t.getMessage();
        return m == null || m.trim().isEmpty() ? t.toString() : m;
    }

    public static RuntimeException ofUncheckedException(Throwable t) {
        t = unwrap(t);
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof IOException) {
            return new UncheckedIOException((IOException) t);
        }
        return new RuntimeException(t);
    }
}
