// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.util.List;

public interface NListContainerElement extends NElement {
    List<NElement> children();
}
