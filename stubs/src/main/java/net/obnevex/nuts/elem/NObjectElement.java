// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.util.List;
import net.obnevex.nuts.util.NOptional;

public interface NObjectElement extends NListContainerElement, NNamedElement {
    /** Parameters of {@code name(params){...}}; empty for other objects. */
    NOptional<List<NElement>> params();

    NOptional<String> getStringValue(String key);

    NOptional<Boolean> getBooleanValue(String key);

    NOptional<NArrayElement> getArray(String key);
}
