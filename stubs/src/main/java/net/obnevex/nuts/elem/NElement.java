// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.obnevex.nuts.util.NOptional;

/**
 * Root of the TSON/JSON element tree. Predicates are false and {@code asX()} empty on other kinds.
 * {@code toString()} gives compact TSON text.
 */
public interface NElement {
    NElementType type();

    List<NElementAnnotation> annotations();

    boolean isNull();

    /** A quoted string (any quote style). */
    boolean isString();

    boolean isAnyString();

    /** A bare identifier. */
    boolean isName();

    boolean isName(Predicate<String> namePredicate);

    boolean isNumber();

    boolean isBoolean();

    boolean isPair();

    /** A pair whose key is a name or a string. */
    boolean isNamedPair();

    boolean isNamedPair(String name);

    boolean isNamedPair(Predicate<String> namePredicate);

    /** Named object, array or uplet, full object, or named pair. */
    boolean isNamed();

    /** Any object: {@code {..}}, {@code name{..}} or {@code name(..){..}}. */
    boolean isObject();

    boolean isNamedObject();

    boolean isNamedObject(String name);

    boolean isFullObject();

    boolean isFullObject(String name);

    boolean isArray();

    boolean isNamedArray();

    boolean isNamedUplet();

    boolean isNamedUplet(String name);

    /** A binary operator with that symbol whose left operand is a name. */
    boolean isLeftNamedBinaryOperator(NOperatorSymbol symbol);

    /** Text of strings and names, literal text of numbers and booleans. */
    NOptional<String> asStringValue();

    NOptional<String> asNameValue();

    NOptional<Number> asNumberValue();

    NOptional<Integer> asIntValue();

    NOptional<Boolean> asBooleanValue();

    NOptional<NNamedElement> asNamed();

    NOptional<NPairElement> asPair();

    NOptional<NObjectElement> asObject();

    NOptional<NArrayElement> asArray();

    NOptional<NUpletElement> asUplet();

    NOptional<NListContainerElement> asListContainer();

    /** Containers as themselves; a pair as its value if a container, else as an array of its value. */
    NOptional<NListContainerElement> toListContainer();

    NOptional<NBinaryOperatorElement> asBinaryOperator();

    static NElement ofString(String s) {
        return s == null ? DefaultNElement.NULL : new DefaultNElement.Prim(NElementType.STRING, s);
    }

    static NPairElement ofPair(String key, String value) {
        return ofPair(key, ofString(value));
    }

    static NPairElement ofPair(String key, NElement value) {
        return new DefaultNElement.Pair(DefaultNElement.key(key), value == null ? DefaultNElement.NULL : value);
    }

    static NObjectElement ofObject(String name, NElement... children) {
        return ofObjectBuilder(name).addAll(Arrays.asList(children)).build();
    }

    static NObjectElementBuilder ofObjectBuilder() {
        return new NObjectElementBuilder(null);
    }

    static NObjectElementBuilder ofObjectBuilder(String name) {
        return new NObjectElementBuilder(name);
    }

    static NArrayElementBuilder ofArrayBuilder() {
        return new NArrayElementBuilder();
    }

    static NArrayElement ofIntArray(Integer... values) {
        return (NArrayElement) NElements.of().toElement(values);
    }

    static NArrayElement ofStringArray(String... values) {
        return (NArrayElement) NElements.of().toElement(values);
    }

    /** The constant's {@code name()} as a string element. */
    static NElement ofEnum(Enum<?> value) {
        return ofString(value == null ? null : value.name());
    }
}
