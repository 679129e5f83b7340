// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

public interface NPairElement extends NNamedElement {
    NElement key();

    NElement value();
}
