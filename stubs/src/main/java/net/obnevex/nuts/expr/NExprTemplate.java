// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

public interface NExprTemplate {
    NExprTemplate withMoustacheStyle();

    String processString(String template);
}
