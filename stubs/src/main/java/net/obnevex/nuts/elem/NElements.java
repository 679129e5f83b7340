// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import net.obnevex.nuts.io.NPath;

/** Converts Java values to elements and binds elements to Java types. */
public class NElements {
    private static final NElements INSTANCE = new NElements();

    public static NElements of() {
        return INSTANCE;
    }

    /**
     * Strings, numbers, booleans and enums (by name) become scalars; NPath and java.* values
     * (File, Instant...) strings; arrays and iterables arrays; maps and beans (their non-static,
     * non-transient fields, inherited and private ones included) objects.
     */
    public NElement toElement(Object value) {
        if (value == null || value instanceof NElement) {
            return value == null ? DefaultNElement.NULL : (NElement) value;
        } else if (value instanceof Number || value instanceof Boolean) {
            return new DefaultNElement.Prim(value instanceof Number ? NElementType.NUMBER : NElementType.BOOLEAN, value);
        } else if (value instanceof Enum) {
            return NElement.ofEnum((Enum<?>) value);
        } else if (value instanceof Map) {
            NObjectElementBuilder b = NObjectElementBuilder.of();
            ((Map<?, ?>) value).forEach((k, v) -> b.add(String.valueOf(k), toElement(v)));
            return b.build();
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            List<NElement> items = new ArrayList<>();
            if (value instanceof Iterable) {
                ((Iterable<?>) value).forEach(x -> items.add(toElement(x)));
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(toElement(Array.get(value, i)));
                }
            }
            return new DefaultNElement.Arr(null, items);
        } else if (value instanceof CharSequence || value instanceof NPath || value.getClass().getName().startsWith("java.")) {
            return NElement.ofString(value.toString());
        }
        NObjectElementBuilder b = NObjectElementBuilder.of();
        try {
            for (Field f : fields(value.getClass())) {
                b.add(f.getName(), toElement(f.get(value)));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException(ex);
        }
        return b.build();
    }

    /**
     * Binds an element to a type: scalars to String, primitives and wrappers, enums (name, case
     * and '-'/'_' ignored); lists to arrays and collections; objects to maps and to beans (no-arg
     * constructor, pairs set the fields of the same name, unknown keys ignored). Object gives the
     * plain Java value (List, Map, String...). Throws IllegalArgumentException when it does not fit.
     */
    public Object fromElement(NElement e, Type type) {
        Class<?> c = raw(type);
        if (e.isNull()) {
            if (c.isPrimitive()) {
                throw new IllegalArgumentException("null is not a " + c);
            }
            return null;
        } else if (c == Object.class) {
            if (e instanceof DefaultNElement.Prim) {
                return ((DefaultNElement) e).value();
            }
            c = e.isObject() ? Map.class : List.class;
        } else if (c.isInstance(e)) {
            return e;
        }
        if (e instanceof DefaultNElement.Prim) {
            return scalar(((DefaultNElement) e).value(), c);
        } else if (c.isArray() && e instanceof NListContainerElement) {
            List<NElement> items = ((NListContainerElement) e).children();
            Type ct = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : c.getComponentType();
            Object r = Array.newInstance(c.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(r, i, fromElement(items.get(i), ct));
            }
            return r;
        } else if (Collection.class.isAssignableFrom(c) && e instanceof NListContainerElement) {
            Collection<Object> r = c.isAssignableFrom(ArrayList.class) ? new ArrayList<>()
                    : c.isAssignableFrom(LinkedHashSet.class) ? new LinkedHashSet<>() : (Collection<Object>) newInstance(c);
            for (NElement x : ((NListContainerElement) e).children()) {
                r.add(fromElement(x, typeArg(type, 0)));
            }
            return r;
        }
        boolean map = Map.class.isAssignableFrom(c);
        if (e.isObject() && (map || !c.isPrimitive() && !c.getName().startsWith("java."))) {
            List<Field> fs = map ? List.of() : fields(c);
            Map<Object, Object> m = map ? (c.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap<>() : (Map<Object, Object>) newInstance(c)) : null;
            Object bean = map ? m : newInstance(c);
            try {
                for (NElement x : ((NObjectElement) e).children()) {
                    if (!x.isNamedPair()) {
                        continue;
                    }
                    String key = ((DefaultNElement) x).nameOrNull();
                    NElement v = ((NPairElement) x).value();
                    if (map) {
                        m.put(fromElement(((NPairElement) x).key(), typeArg(type, 0)), fromElement(v, typeArg(type, 1)));
                    } else {
                        Field f = fs.stream().filter(y -> y.getName().equals(key)).findFirst().orElse(null);
                        Object o = f == null ? null : fromElement(v, f.getGenericType());
                        if (o != null) {
                            f.set(bean, o);
                        }
                    }
                }
            } catch (IllegalAccessException ex) {
                throw new IllegalArgumentException(ex);
            }
            return bean;
        }
        throw new IllegalArgumentException("cannot convert " + e + " to " + type.getTypeName());
    }

    private static Object scalar(Object v, Class<?> c) {
        String s = String.valueOf(v).trim();
        if (c == String.class || c == CharSequence.class) {
            return String.valueOf(v);
        } else if (c == boolean.class || c == Boolean.class) {
            if (v instanceof Boolean || v instanceof Number) {
                return v instanceof Boolean ? v : ((Number) v).doubleValue() != 0;
            } else if (s.matches("(?i)true|yes|y|on|always|enable|enabled|1")) {
                return true;
            } else if (s.matches("(?i)false|no|n|off|never|disable|disabled|0")) {
                return false;
            }
        } else if (c == char.class || c == Character.class) {
            if (s.length() == 1) {
                return s.charAt(0);
            }
        } else if (c.isEnum()) {
            for (Object k : c.getEnumConstants()) {
                if (((Enum<?>) k).name().replaceAll("[-_ ]", "").equalsIgnoreCase(s.replaceAll("[-_ ]", ""))) {
                    return k;
                }
            }
        } else if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            BigDecimal n = new BigDecimal(s);
            if (c == int.class || c == Integer.class) {
                return n.intValueExact();
            } else if (c == long.class || c == Long.class) {
                return n.longValueExact();
            } else if (c == double.class || c == Double.class) {
                return n.doubleValue();
            } else if (c == float.class || c == Float.class) {
                return n.floatValue();
            } else if (c == short.class || c == Short.class) {
                return n.shortValueExact();
            } else if (c == byte.class || c == Byte.class) {
                return n.byteValueExact();
            } else if (c == BigDecimal.class) {
                return n;
            } else if (c == Number.class) {
                return v;
            }
        }
        throw new IllegalArgumentException("cannot convert " + s + " to " + c.getTypeName());
    }

    /** Non-static, non-transient fields, those of super classes first, made accessible. */
    static List<Field> fields(Class<?> c) {
        List<Field> r = new ArrayList<>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                    f.setAccessible(true);
                    own.add(f);
                }
            }
            r.addAll(0, own);
        }
        return r;
    }

    private static Object newInstance(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot create " + c.getTypeName(), ex);
        }
    }

    private static Type typeArg(Type t, int i) {
        return t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[i] : Object.class;
    }

    private static Class<?> raw(Type t) {
        if (t instanceof ParameterizedType) {
            return raw(((ParameterizedType) t).getRawType());
        } else if (t instanceof GenericArrayType) {
            return Array.newInstance(raw(((GenericArrayType) t).getGenericComponentType()), 0).getClass();
        } else if (t instanceof WildcardType) {
            return raw(((WildcardType) t).getUpperBounds()[0]);
        } else if (t instanceof TypeVariable) {
            return raw(((TypeVariable<?>) t).getBounds()[0]);
        }
        return (Class<?>) t;
    }
}
