/*
 * Turns TSON text into a supplier of a value. A named uplet such as name(...) is resolved to a
 * method with that name and argument count on one of the supplied instances, and the supplier
 * calls that method each time it is asked. Any other element becomes a constant supplier,
 * converted to the expected type.
 */
package net.obnevex.nops.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NUpletElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NExceptions;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NOptional;

public class NOpValuesParser {

    public static <T> Supplier<T> parseAs(String text, Class<T> expectedType, Supplier<Object>... instanceSuppliers) {
        // Blank text yields a null supplier reference, not a supplier that returns null.
        if (NBlankable.isBlank(text)) {
            return null;
        }
        NElement parsed = NElementReader.ofTson().read(text);
        return doEvaluateElement(parsed, expectedType, instanceSuppliers);
    }

    private static <T> Supplier<T> doEvaluateElement(NElement element, Class<T> expectedType, Supplier<Object>[] instanceSuppliers) {
        switch (element.type()) {
            case NAMED_UPLET: {
                NUpletElement u = element.asUplet().get();
                String name = u.name().get();
                List<Object> instances = new ArrayList<>();
                // Instance suppliers are called in order, each once, until one whose class has a
                // matching method is found; the first match wins, and if none matches an exception
                // is thrown.
                for (Supplier<Object> instanceSupplier : instanceSuppliers) {
                    Object instance = instanceSupplier.get();
                    instances.add(instance);
                    Method m = resolveMethod(name, instance.getClass(), u.params().size()).orNull();
                    if (m != null) {
                        return () -> {
                            try {
                                // resolveMethod may return a private or inherited declared method,
                                // so access is opened before invoking it.
                                m.setAccessible(true);
                                Class<?>[] parameterTypes = m.getParameterTypes();
                                Object[] parameterValues = new Object[parameterTypes.length];
                                for (int j = 0; j < parameterValues.length; j++) {
                                    parameterValues[j] = convertMethodParam(u.params().get(j), parameterTypes[j]);
                                }
                                return (T) m.invoke(instance, parameterValues);
                            } catch (IllegalAccessException ex) {
                                throw NExceptions.ofUncheckedException(ex);
                            } catch (InvocationTargetException ex) {
                                throw NExceptions.ofUncheckedException(ex);
                            }
                        };
                    }
                }
                throw new NIllegalArgumentException(NMsg.ofC("missing method %s in %s", name, element));
            }
            default: {
                if (element.isNull()) {
                    return () -> null;
                }
                // The literal is converted now, so a value that cannot become expectedType fails
                // at parse time rather than when the supplier is called.
                T v = NLiteral.of(element).asType(expectedType).get();
                return () -> v;
            }
        }
    }

    private static Object convertMethodParam(NElement nElement, Class<?> parameterType) {
        return NLiteral.of(nElement).asType(parameterType).get();
    }

    /**
     * Walks clazz and then each superclass, returning the first declared method whose name and
     * parameter count match. Parameter types are not compared, so among overloads of equal arity
     * the choice follows getDeclaredMethods order. Interfaces are not searched, and the empty
     * result is named after the method.
     */
    public static NOptional<Method> resolveMethod(String name, Class<?> clazz, int paramsCount) {
        while (clazz != null) {
            for (Method dm : clazz.getDeclaredMethods()) {
                if (dm.getName().equals(name) && dm.getParameterCount() == paramsCount) {
                    return NOptional.of(dm);
                }
            }
            clazz = clazz.getSuperclass();
        }
        return NOptional.ofNamedEmpty(name);
    }

}
