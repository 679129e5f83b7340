// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.artifact;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.obnevex.nuts.util.NOptional;

/**
 * A version text (kept as given), compared the Maven way; a text with brackets is a range.
 */
public class NVersion implements Comparable<NVersion> {
    private static final Pattern RANGE = Pattern.compile("([\\[(])([^\\])]*)([\\])])");
    private static final Pattern TOKEN = Pattern.compile("\\d+|[a-zA-Z]+");
    private static final List<String> QUALIFIERS = List.of("alpha", "a", "beta", "b", "milestone", "m", "rc", "cr", "snapshot", "", "ga", "final", "release", "sp");
    private final String text;

    private NVersion(String text) {
        this.text = text == null ? "" : text.trim();
    }

    public static NVersion of(String version) {
        return new NVersion(version);
    }

    public boolean isBlank() {
        return text.isEmpty();
    }

    /** True for a plain version, false for a range or a blank text. */
    public boolean isSingleValue() {
        return !text.isEmpty() && text.chars().noneMatch(c -> "[](),".indexOf(c) >= 0);
    }

    /** The i-th number of the version: "1.8" gives 1 then 8. */
    public NOptional<Integer> getIntegerAt(int index) {
        Matcher m = Pattern.compile("\\d+").matcher(text);
        for (int i = 0; m.find(); i++) {
            if (i == index) {
                return NOptional.of(Integer.parseInt(m.group()));
            }
        }
        return NOptional.ofNamedEmpty("version number " + index + " of " + text);
    }

    /**
     * Reads this text as a Maven version spec: ranges such as [1.0,] (1.0,2.0) [1.2], joined by commas;
     * a plain version accepts itself only, a blank one accepts all.
     */
    public NVersionFilter filter() {
        if (isSingleValue() || isBlank()) {
            return v -> isBlank() || compareTo(v) == 0;
        }
        List<String[]> ranges = new ArrayList<>();
        Matcher m = RANGE.matcher(text);
        while (m.find()) {
            ranges.add(new String[]{m.group(1), m.group(2), m.group(3)});
        }
        return v -> ranges.stream().anyMatch(r -> {
            int comma = r[1].indexOf(',');
            if (comma < 0) {
                return v.compareTo(of(r[1])) == 0;
            }
            NVersion low = of(r[1].substring(0, comma));
            NVersion high = of(r[1].substring(comma + 1));
            return (low.isBlank() || (r[0].equals("[") ? v.compareTo(low) >= 0 : v.compareTo(low) > 0))
                    && (high.isBlank() || (r[2].equals("]") ? v.compareTo(high) <= 0 : v.compareTo(high) < 0));
        });
    }

    /** Compares number by number; a qualifier (alpha, rc, SNAPSHOT...) sorts before the release. */
    @Override
    public int compareTo(NVersion o) {
        List<String> a = tokens(text);
        List<String> b = tokens(o.text);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            int c = compareToken(i < a.size() ? a.get(i) : null, i < b.size() ? b.get(i) : null);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static List<String> tokens(String s) {
        List<String> r = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        while (m.find()) {
            r.add(m.group().toLowerCase());
        }
        return r;
    }

    private static int compareToken(String a, String b) {
        boolean na = a == null || Character.isDigit(a.charAt(0));
        boolean nb = b == null || Character.isDigit(b.charAt(0));
        if (na && nb) {
            return Long.compare(a == null ? 0 : Long.parseLong(a), b == null ? 0 : Long.parseLong(b));
        }
        if (na != nb) {
            return a == null ? -compareToken(b, null) : b == null ? qualifierRank(a) - qualifierRank("") : na ? 1 : -1;
        }
        int c = qualifierRank(a) - qualifierRank(b);
        return c != 0 ? c : a.compareTo(b);
    }

    private static int qualifierRank(String q) {
        int i = QUALIFIERS.indexOf(q);
        return i < 0 ? QUALIFIERS.size() : i;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NVersion && ((NVersion) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
