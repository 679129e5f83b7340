// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

public interface NBinaryOperatorElement extends NElement {
    NElement firstOperand();

    NElement secondOperand();
}
