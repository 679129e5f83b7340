// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NArrayElementBuilder {
    private final List<NElement> items = new ArrayList<>();

    public NArrayElementBuilder addAll(NElement... items) {
        this.items.addAll(Arrays.asList(items));
        return this;
    }

    public NArrayElement build() {
        return new DefaultNElement.Arr(null, items);
    }
}
