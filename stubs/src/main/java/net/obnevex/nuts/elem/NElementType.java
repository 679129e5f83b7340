// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

public enum NElementType {
    NULL, BOOLEAN, NUMBER, STRING, NAME, PAIR, OBJECT, NAMED_OBJECT, FULL_OBJECT, ARRAY, NAMED_ARRAY, NAMED_UPLET, OP_EQ, OP_COLON_EQ
}
