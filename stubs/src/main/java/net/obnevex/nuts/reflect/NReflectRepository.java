// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bean introspection: public fields and getter/setter pairs. */
public class NReflectRepository {
    private static final NReflectRepository INSTANCE = new NReflectRepository();

    public static NReflectRepository of() {
        return INSTANCE;
    }

    public NReflectType getType(Class<?> type) {
        return new Type(type);
    }

    private record Type(Class<?> javaType) implements NReflectType {
        /** {@link Class#getTypeName()} spelling: "int", "java.lang.String[]"... */
        public String name() {
            return javaType.getTypeName();
        }

        /** An array type gives an empty array, an enum its first constant. */
        public Object newInstance() {
            if (javaType.isArray()) {
                return java.lang.reflect.Array.newInstance(javaType.getComponentType(), 0);
            }
            if (javaType.isEnum()) {
                return javaType.getEnumConstants()[0];
            }
            try {
                Constructor<?> c = javaType.getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("cannot create " + name(), ex);
            }
        }

        public List<NReflectProperty> properties() {
            Map<String, NReflectProperty> r = new LinkedHashMap<>();
            for (Field f : javaType.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    r.put(f.getName(), new Property(f.getName(), new Type(f.getType()), f, null));
                }
            }
            for (Method m : javaType.getMethods()) {
                String n = m.getName();
                if (n.length() > 3 && n.startsWith("set") && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
                        && (getter("get" + n.substring(3)) || getter("is" + n.substring(3)))) {
                    n = Character.toLowerCase(n.charAt(3)) + n.substring(4);
                    r.putIfAbsent(n, new Property(n, new Type(m.getParameterTypes()[0]), null, m));
                }
            }
            return new ArrayList<>(r.values());
        }

        private boolean getter(String name) {
            try {
                return javaType.getMethod(name).getReturnType() != void.class;
            } catch (NoSuchMethodException ex) {
                return false;
            }
        }
    }

    private record Property(String name, NReflectType propertyType, Field field, Method setter) implements NReflectProperty {
        public void write(Object instance, Object value) {
            try {
                if (field != null) {
                    field.set(instance, value);
                } else {
                    setter.invoke(instance, value);
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("cannot set " + name, ex);
            }
        }
    }
}
