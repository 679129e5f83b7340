// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

public class NStringBuilder {
    private final StringBuilder sb = new StringBuilder();

    public NStringBuilder() {}

    public NStringBuilder println(String s) {
        sb.append(s).append('\n');
        return this;
    }

    /** Removes leading and trailing white spaces. */
    public NStringBuilder trim() {
        String t = sb.toString().trim();
        sb.setLength(0);
        sb.append(t);
        return this;
    }

    @Override
    public String toString() { return sb.toString(); }
}
