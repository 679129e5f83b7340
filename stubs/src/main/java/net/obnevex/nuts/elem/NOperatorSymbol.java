// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

/** Binary operators of the grammar: {@code =} and {@code :=}. */
public enum NOperatorSymbol {
    EQ("=", NElementType.OP_EQ), COLON_EQ(":=", NElementType.OP_COLON_EQ);

    final String text;
    final NElementType type;

    NOperatorSymbol(String text, NElementType type) {
        this.text = text;
        this.type = type;
    }
}
