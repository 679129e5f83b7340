// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

/** Shell-like globs: '*', '?' and '[...]' classes. */
public class NGlob {
    public static NGlob of() { return new NGlob(); }

    public boolean isGlob(String s) { return s != null && (s.contains("*") || s.contains("?") || s.contains("[")); }

    /** A regex fragment: '*' is ".*", '?' is ".", "[..]" is kept as a class ("[!..]" negated), the rest is quoted. */
    public String toPatternString(String glob) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            int end = c == '[' ? glob.indexOf(']', i + 2) : -1;
            if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else if (end > 0) {
                String body = glob.substring(i + 1, end);
                sb.append('[').append(body.startsWith("!") ? "^" + body.substring(1) : body).append(']');
                i = end;
            } else {
                sb.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
            }
        }
        return sb.toString();
    }
}
