// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.text;

/** Name of a text style; NMsg.ofStyled accepts it, and text is printed plain whatever the style. */
public class NTextStyle {
    private final String name;

    private NTextStyle(String name) { this.name = name; }

    public static NTextStyle path() { return new NTextStyle("path"); }

    public static NTextStyle primary1() { return new NTextStyle("primary1"); }

    public static NTextStyle primary4() { return new NTextStyle("primary4"); }

    @Override
    public String toString() { return name; }
}
