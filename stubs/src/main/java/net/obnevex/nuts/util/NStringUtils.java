// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.ArrayList;
import java.util.List;

public final class NStringUtils {
    private NStringUtils() {}

    /** trim(null) is "". */
    public static String trim(String s) { return s == null ? "" : s.trim(); }

    public static String trimToNull(String s) {
        String t = trim(s);
        return t.isEmpty() ? null : t;
    }

    /** strip(null) is "". */
    public static String strip(String s) { return s == null ? "" : s.strip(); }

    public static String stripToNull(String s) {
        String t = strip(s);
        return t.isEmpty() ? null : t;
    }

    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    public static String repeat(char c, int n) { return n <= 0 ? "" : String.valueOf(c).repeat(n); }

    public static String repeat(String s, int n) { return n <= 0 || s == null ? "" : s.repeat(n); }

    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (NBlankable.isNonBlank(v)) {
                return v;
            }
        }
        return null;
    }

    public static String firstNonBlankStripped(String... values) {
        String v = firstNonBlank(values);
        return v == null ? "" : v.strip();
    }

    public static String firstNonBlankStrippedToNull(String... values) { return stripToNull(firstNonBlank(values)); }

    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        for (T v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Joins the non-blank parts with sep. */
    public static String pjoin(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (NBlankable.isNonBlank(p)) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(p);
            }
        }
        return sb.toString();
    }

    /**
     * Splits on single chars of separators, keeps empty tokens (so text lines keep their numbers)
     * except a trailing one; "\r\n" counts as one separator.
     */
    public static List<String> split(String s, String separators) {
        List<String> r = split(s, separators, false, false);
        if (!r.isEmpty() && r.get(r.size() - 1).isEmpty()) {
            r.remove(r.size() - 1);
        }
        return r;
    }

    /** Splits on any char of separators into a mutable list ("\r\n" counts as one separator). */
    public static List<String> split(String s, String separators, boolean trim, boolean ignoreEmpty) {
        List<String> r = new ArrayList<>();
        if (s == null) {
            return r;
        }
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || separators.indexOf(s.charAt(i)) >= 0) {
                String t = s.substring(start, i);
                if (trim) {
                    t = t.trim();
                }
                if (!(ignoreEmpty && t.isEmpty())) {
                    r.add(t);
                }
                if (i + 1 < s.length() && s.charAt(i) == '\r' && s.charAt(i + 1) == '\n' && separators.indexOf('\n') >= 0) {
                    i++;
                }
                start = i + 1;
            }
        }
        return r;
    }

    public static List<String> splitLines(String s) { return s == null ? new ArrayList<>() : new ArrayList<>(s.lines().toList()); }
}
