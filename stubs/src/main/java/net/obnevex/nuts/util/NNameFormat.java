// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.ArrayList;
import java.util.List;

/** Name styles; words are split on '-', '_', ' ', '.' and camelCase boundaries. */
public enum NNameFormat {
    /** "GitReview", "DAY_OF_WEEK" -> "git-review", "day-of-week". */
    LOWER_KEBAB_CASE,
    /** "TWO_WEEKS" -> "Two Weeks". */
    TITLE_CASE,
    /** "my-module" -> "My Module". */
    TITLE_NAME,
    /** "TWO_WEEKS" -> "twoWeeks". */
    ID_NAME;

    public String format(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String w : words(s)) {
            String lw = w.toLowerCase();
            switch (this) {
                case LOWER_KEBAB_CASE:
                    sb.append(sb.length() == 0 ? "" : "-").append(lw);
                    break;
                case ID_NAME:
                    sb.append(sb.length() == 0 ? lw : capitalize(lw));
                    break;
                default:
                    sb.append(sb.length() == 0 ? "" : " ").append(capitalize(lw));
            }
        }
        return sb.toString();
    }

    /** Compares ignoring case and word separators: "tryImport", "try-import", "tryimport" are equal. */
    public static boolean equalsIgnoreFormat(String a, String b) {
        return a == null || b == null ? a == b : String.join("", words(a)).equalsIgnoreCase(String.join("", words(b)));
    }

    private static String capitalize(String w) { return w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1); }

    private static List<String> words(String s) {
        List<String> r = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '-' || c == '_' || c == '.' || Character.isWhitespace(c)) {
                flush(w, r);
                continue;
            }
            if (Character.isUpperCase(c) && w.length() > 0) {
                char p = s.charAt(i - 1);
                boolean nextLower = i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1));
                if (!Character.isUpperCase(p) || nextLower) {
                    flush(w, r);
                }
            }
            w.append(c);
        }
        flush(w, r);
        return r;
    }

    private static void flush(StringBuilder w, List<String> r) {
        if (w.length() > 0) {
            r.add(w.toString());
            w.setLength(0);
        }
    }
}
