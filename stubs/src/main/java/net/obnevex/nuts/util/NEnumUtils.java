// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.function.Function;

public final class NEnumUtils {
    private NEnumUtils() {}

    /**
     * Matches value with the constant names ignoring case and format ("two-weeks" is TWO_WEEKS);
     * otherwise asks fallback (a null answer means empty).
     */
    public static <T extends Enum<T>> NOptional<T> parseEnum(String value, Class<T> type, Function<NEnumCandidate, NOptional<T>> fallback) {
        String name = type.getSimpleName();
        if (NBlankable.isBlank(value)) {
            return NOptional.ofNamedEmpty(name);
        }
        for (T c : type.getEnumConstants()) {
            if (NNameFormat.equalsIgnoreFormat(value.trim(), c.name())) {
                return NOptional.of(c);
            }
        }
        NOptional<T> r = fallback == null ? null : fallback.apply(new NEnumCandidate(value));
        return r == null ? NOptional.ofNamedEmpty(name + " " + value) : r;
    }

    public static class NEnumCandidate {
        private final String value;

        NEnumCandidate(String value) { this.value = value; }

        public String value() { return value; }

        /** The trimmed value in CONSTANT_CASE. */
        public String normalizedValue() { return NNameFormat.LOWER_KEBAB_CASE.format(value.trim()).replace('-', '_').toUpperCase(); }
    }
}
