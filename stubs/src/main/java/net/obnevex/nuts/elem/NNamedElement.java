// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import net.obnevex.nuts.util.NOptional;

public interface NNamedElement extends NElement {
    NOptional<String> name();
}
