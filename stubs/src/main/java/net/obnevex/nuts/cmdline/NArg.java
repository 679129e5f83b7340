// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.cmdline;

import net.obnevex.nuts.util.NOptional;

/** One argument: "--key=value" has key "--key" and value "value"; "--!key" is a negated flag. */
public class NArg {
    private final String raw;
    private final String key;
    private final String value;
    private final boolean negated;

    NArg(String raw, String value) {
        this.raw = raw;
        int eq = raw.startsWith("-") ? raw.indexOf('=') : -1;
        String k = eq < 0 ? raw : raw.substring(0, eq);
        int dashes = 0;
        while (dashes < k.length() && k.charAt(dashes) == '-') {
            dashes++;
        }
        this.negated = dashes > 0 && k.startsWith("!", dashes);
        this.key = negated ? k.substring(0, dashes) + k.substring(dashes + 1) : k;
        this.value = eq < 0 ? value : raw.substring(eq + 1);
    }

    static NArg of(String raw) { return new NArg(raw, null); }

    /** The same argument with value as its value (for "--key value"). */
    NArg withValue(String value) { return new NArg(raw, value); }

    public String key() { return key; }

    /** The raw value, null when none was given. */
    public String value() { return value; }

    public String stringValue() { return value; }

    /** true when no value is given, unless negated ("--!x"); "false", "no", "off", "0" give false. */
    public boolean booleanValue() {
        boolean b = value == null || !value.trim().toLowerCase().matches("false|no|off|0|n|f");
        return b != negated;
    }

    public NOptional<String> getStringValue() { return NOptional.ofNamed(value, key); }

    boolean hasValue() { return value != null; }

    @Override
    public String toString() { return raw; }
}
