// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElements;

/** A loosely typed value (String, Number, Boolean, NElement...) converted on demand; invalid input gives empty. */
public class NLiteral {
    private final Object value;

    private NLiteral(Object value) {
        this.value = value;
    }

    public static NLiteral of(Object value) {
        return new NLiteral(value);
    }

    public NOptional<Integer> asInt() {
        return asType(Integer.class);
    }

    /** true/yes/on/1... and false/no/off/0... */
    public NOptional<Boolean> asBoolean() {
        return asType(Boolean.class);
    }

    public NOptional<String> asString() {
        return asType(String.class);
    }

    /** Conversion as {@link NElements#fromElement}: Object gives the raw value, Object[] the values of an array. */
    @SuppressWarnings("unchecked")
    public <T> NOptional<T> asType(Class<T> type) {
        try {
            if (value != null && !(value instanceof NElement) && type.isInstance(value)) {
                return NOptional.of((T) value);
            }
            T r = (T) NElements.of().fromElement(NElements.of().toElement(value), type);
            if (r != null) {
                return NOptional.of(r);
            }
        } catch (RuntimeException ex) {
            // not convertible: empty
        }
        return NOptional.ofNamedEmpty(type.getSimpleName() + " value of " + value);
    }
}
