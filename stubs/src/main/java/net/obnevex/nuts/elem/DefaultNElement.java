// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import net.obnevex.nuts.util.NOptional;

/** The element implementations, and their TSON/JSON text form. */
abstract class DefaultNElement implements NElement {
    static final NElement NULL = new Prim(NElementType.NULL, null);
    final NElementType type;
    List<NElementAnnotation> annotations = List.of();

    DefaultNElement(NElementType type) {
        this.type = type;
    }

    /** A pair key: a name element when the text is an identifier, else a string element. */
    static NElement key(String key) {
        return key.matches("[A-Za-z_$][A-Za-z0-9_.$-]*") && !key.matches("true|false|null")
                ? new Prim(NElementType.NAME, key) : NElement.ofString(key);
    }

    static <T> NOptional<T> opt(T value, String name) {
        return value == null ? NOptional.ofNamedEmpty(name) : NOptional.of(value);
    }

    /** Name of a named container, key text of a named pair, else null. */
    String nameOrNull() {
        return null;
    }

    Object value() {
        return null;
    }

    public NOptional<String> name() {
        return opt(nameOrNull(), "name");
    }

    public NElementType type() {
        return type;
    }

    public List<NElementAnnotation> annotations() {
        return annotations;
    }

    public boolean isNull() {
        return type == NElementType.NULL;
    }

    public boolean isString() {
        return type == NElementType.STRING;
    }

    public boolean isAnyString() {
        return isString();
    }

    public boolean isName() {
        return type == NElementType.NAME;
    }

    public boolean isName(Predicate<String> namePredicate) {
        return isName() && namePredicate.test((String) value());
    }

    public boolean isNumber() {
        return type == NElementType.NUMBER;
    }

    public boolean isBoolean() {
        return type == NElementType.BOOLEAN;
    }

    public boolean isPair() {
        return type == NElementType.PAIR;
    }

    public boolean isNamedPair() {
        return isPair() && nameOrNull() != null;
    }

    public boolean isNamedPair(String name) {
        return isNamedPair(x -> x.equals(name));
    }

    public boolean isNamedPair(Predicate<String> namePredicate) {
        return isNamedPair() && namePredicate.test(nameOrNull());
    }

    public boolean isNamed() {
        return nameOrNull() != null;
    }

    public boolean isObject() {
        return this instanceof Obj;
    }

    public boolean isNamedObject() {
        return is(NElementType.NAMED_OBJECT, null);
    }

    public boolean isNamedObject(String name) {
        return is(NElementType.NAMED_OBJECT, name);
    }

    public boolean isFullObject() {
        return is(NElementType.FULL_OBJECT, null);
    }

    public boolean isFullObject(String name) {
        return is(NElementType.FULL_OBJECT, name);
    }

    public boolean isArray() {
        return this instanceof Arr;
    }

    public boolean isNamedArray() {
        return is(NElementType.NAMED_ARRAY, null);
    }

    public boolean isNamedUplet() {
        return is(NElementType.NAMED_UPLET, null);
    }

    public boolean isNamedUplet(String name) {
        return is(NElementType.NAMED_UPLET, name);
    }

    private boolean is(NElementType t, String name) {
        return type == t && (name == null || name.equals(nameOrNull()));
    }

    public boolean isLeftNamedBinaryOperator(NOperatorSymbol symbol) {
        return this instanceof Op && ((Op) this).symbol == symbol && ((Op) this).first.isName();
    }

    public NOptional<String> asStringValue() {
        boolean scalar = type == NElementType.STRING || type == NElementType.NAME || type == NElementType.NUMBER || type == NElementType.BOOLEAN;
        return opt(scalar ? String.valueOf(value()) : null, "string value");
    }

    public NOptional<String> asNameValue() {
        return opt(isName() ? (String) value() : null, "name value");
    }

    public NOptional<Number> asNumberValue() {
        return opt(isNumber() ? (Number) value() : null, "number value");
    }

    public NOptional<Integer> asIntValue() {
        return opt(isNumber() ? ((Number) value()).intValue() : null, "int value");
    }

    public NOptional<Boolean> asBooleanValue() {
        return opt(isBoolean() ? (Boolean) value() : null, "boolean value");
    }

    public NOptional<NNamedElement> asNamed() {
        return opt(isNamed() ? (NNamedElement) this : null, "named element");
    }

    public NOptional<NPairElement> asPair() {
        return as(NPairElement.class);
    }

    public NOptional<NObjectElement> asObject() {
        return as(NObjectElement.class);
    }

    public NOptional<NArrayElement> asArray() {
        return as(NArrayElement.class);
    }

    public NOptional<NUpletElement> asUplet() {
        return as(NUpletElement.class);
    }

    public NOptional<NListContainerElement> asListContainer() {
        return as(NListContainerElement.class);
    }

    public NOptional<NBinaryOperatorElement> asBinaryOperator() {
        return as(NBinaryOperatorElement.class);
    }

    public NOptional<NListContainerElement> toListContainer() {
        if (this instanceof Pair) {
            NElement v = ((Pair) this).value;
            return NOptional.of(v instanceof NListContainerElement ? (NListContainerElement) v : new Arr(null, List.of(v)));
        }
        return asListContainer();
    }

    private <T> NOptional<T> as(Class<T> c) {
        return opt(c.isInstance(this) ? c.cast(this) : null, c.getSimpleName());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        format(sb, this, false, null, "");
        return sb.toString();
    }

    /** Writes e as TSON (or JSON: names quoted); indent null = compact on one line. */
    static void format(StringBuilder sb, NElement e, boolean json, String indent, String current) {
        for (NElementAnnotation a : e.annotations()) {
            sb.append('@').append(a.name());
            if (!a.params().isEmpty()) {
                list(sb, "(", a.params(), ")", json, null, current);
            }
            sb.append(' ');
        }
        DefaultNElement d = (DefaultNElement) e;
        switch (e.type()) {
            case STRING:
                quote(sb, (String) d.value());
                return;
            case NAME:
                if (json) {
                    quote(sb, (String) d.value());
                } else {
                    sb.append(d.value());
                }
                return;
            case NULL:
            case BOOLEAN:
            case NUMBER:
                sb.append(d.value());
                return;
            case PAIR:
                format(sb, ((Pair) e).key, json, indent, current);
                sb.append(indent == null ? ":" : ": ");
                format(sb, ((Pair) e).value, json, indent, current);
                return;
            case OP_EQ:
            case OP_COLON_EQ:
                format(sb, ((Op) e).first, json, indent, current);
                sb.append(indent == null ? ((Op) e).symbol.text : " " + ((Op) e).symbol.text + " ");
                format(sb, ((Op) e).second, json, indent, current);
                return;
            default:
                if (d.nameOrNull() != null) {
                    sb.append(d.nameOrNull());
                }
                if (e instanceof Obj) {
                    if (((Obj) e).params != null) {
                        list(sb, "(", ((Obj) e).params, ")", json, indent, current);
                    }
                    list(sb, "{", ((Obj) e).children, "}", json, indent, current);
                } else {
                    list(sb, e instanceof Arr ? "[" : "(", ((NListContainerElement) e).children(), e instanceof Arr ? "]" : ")", json, indent, current);
                }
        }
    }

    /** Objects and lists holding containers go one item a line when pretty-printing. */
    private static void list(StringBuilder sb, String open, List<NElement> items, String close, boolean json, String indent, String current) {
        sb.append(open);
        boolean multiline = indent != null && !items.isEmpty() && (open.equals("{") || items.stream().anyMatch(
                x -> x instanceof NListContainerElement || x instanceof Pair && ((Pair) x).value instanceof NListContainerElement));
        String inner = multiline ? current + indent : current;
        for (int i = 0; i < items.size(); i++) {
            sb.append(i == 0 ? "" : indent == null ? "," : multiline ? "," : ", ");
            if (multiline) {
                sb.append('\n').append(inner);
            }
            format(sb, items.get(i), json, indent, inner);
        }
        if (multiline) {
            sb.append('\n').append(current);
        }
        sb.append(close);
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < ' ') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    static final class Prim extends DefaultNElement {
        private final Object value;

        Prim(NElementType type, Object value) {
            super(type);
            this.value = value;
        }

        @Override
        Object value() {
            return value;
        }
    }

    static final class Pair extends DefaultNElement implements NPairElement {
        final NElement key;
        final NElement value;

        Pair(NElement key, NElement value) {
            super(NElementType.PAIR);
            this.key = key;
            this.value = value;
        }

        @Override
        String nameOrNull() {
            return key.isString() || key.isName() ? ((DefaultNElement) key).value().toString() : null;
        }

        public NElement key() {
            return key;
        }

        public NElement value() {
            return value;
        }
    }

    /** Base of the list containers: name may be null. */
    abstract static class Container extends DefaultNElement implements NListContainerElement, NNamedElement {
        final String name;
        final List<NElement> children;

        Container(NElementType type, String name, List<NElement> children) {
            super(type);
            this.name = name;
            this.children = List.copyOf(children);
        }

        @Override
        String nameOrNull() {
            return name;
        }

        public List<NElement> children() {
            return children;
        }
    }

    static final class Obj extends Container implements NObjectElement {
        final List<NElement> params;

        Obj(String name, List<NElement> params, List<NElement> children) {
            super(params != null ? NElementType.FULL_OBJECT : name != null ? NElementType.NAMED_OBJECT : NElementType.OBJECT, name, children);
            this.params = params == null ? null : List.copyOf(params);
        }

        public NOptional<List<NElement>> params() {
            return opt(params, "params");
        }

        private NOptional<NElement> get(String key) {
            return opt(children.stream().filter(x -> x.isNamedPair(key)).map(x -> ((Pair) x).value).findFirst().orElse(null), key);
        }

        public NOptional<String> getStringValue(String key) {
            return get(key).flatMap(NElement::asStringValue);
        }

        public NOptional<Boolean> getBooleanValue(String key) {
            return get(key).flatMap(NElement::asBooleanValue);
        }

        public NOptional<NArrayElement> getArray(String key) {
            return get(key).flatMap(NElement::asArray);
        }
    }

    static final class Arr extends Container implements NArrayElement {
        Arr(String name, List<NElement> children) {
            super(name == null ? NElementType.ARRAY : NElementType.NAMED_ARRAY, name, children);
        }

        public Iterator<NElement> iterator() {
            return children.iterator();
        }
    }

    static final class Uplet extends Container implements NUpletElement {
        Uplet(String name, List<NElement> params) {
            super(NElementType.NAMED_UPLET, name, params);
        }

        public List<NElement> params() {
            return children;
        }
    }

    static final class Op extends DefaultNElement implements NBinaryOperatorElement {
        final NOperatorSymbol symbol;
        final NElement first;
        final NElement second;

        Op(NOperatorSymbol symbol, NElement first, NElement second) {
            super(symbol.type);
            this.symbol = symbol;
            this.first = first;
            this.second = second;
        }

        public NElement firstOperand() {
            return first;
        }

        public NElement secondOperand() {
            return second;
        }
    }

    record Ann(String name, List<NElement> params) implements NElementAnnotation {
    }
}
