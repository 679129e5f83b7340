// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.util.List;

public interface NUpletElement extends NListContainerElement, NNamedElement {
    /** Same list as {@link #children()}. */
    List<NElement> params();
}
