// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NCollections {
    private NCollections() {}

    /** Drains the iterator into a new list. */
    public static <T> List<T> list(Iterator<T> it) {
        List<T> r = new ArrayList<>();
        it.forEachRemaining(r::add);
        return r;
    }
}
