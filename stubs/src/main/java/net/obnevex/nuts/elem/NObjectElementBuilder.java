// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Builds {@code {..}}, {@code name{..}} or, once a param is added, {@code name(params){..}}. */
public class NObjectElementBuilder {
    private final String name;
    private List<NElement> params;
    private final List<NElement> children = new ArrayList<>();

    NObjectElementBuilder(String name) {
        this.name = name;
    }

    public static NObjectElementBuilder of() {
        return new NObjectElementBuilder(null);
    }

    public NObjectElementBuilder add(NElement child) {
        children.add(child == null ? DefaultNElement.NULL : child);
        return this;
    }

    public NObjectElementBuilder add(String key, NElement value) {
        return add(NElement.ofPair(key, value));
    }

    public NObjectElementBuilder add(String key, String value) {
        return add(NElement.ofPair(key, value));
    }

    public NObjectElementBuilder addAll(Collection<? extends NElement> children) {
        children.forEach(this::add);
        return this;
    }

    public NObjectElementBuilder addParam(NElement param) {
        if (params == null) {
            params = new ArrayList<>();
        }
        params.add(param);
        return this;
    }

    /** Replaces the pair with that key, or appends it. */
    public NObjectElementBuilder set(String key, NElement value) {
        NPairElement p = NElement.ofPair(key, value);
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).isNamedPair(key)) {
                children.set(i, p);
                return this;
            }
        }
        return add(p);
    }

    public NObjectElementBuilder set(String key, String value) {
        return set(key, NElement.ofString(value));
    }

    public NObjectElementBuilder set(String key, boolean value) {
        return set(key, new DefaultNElement.Prim(NElementType.BOOLEAN, value));
    }

    public NObjectElement build() {
        return new DefaultNElement.Obj(name, params == null ? null : new ArrayList<>(params), children);
    }
}
