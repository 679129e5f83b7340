// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.Iterator;

public interface NIterator<T> extends Iterator<T> {
}
