// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.util.List;

/** An annotation such as {@code @active} or {@code @x(1, 2)} in front of an element. */
public interface NElementAnnotation {
    String name();

    List<NElement> params();
}
