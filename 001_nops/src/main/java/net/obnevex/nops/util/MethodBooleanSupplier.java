/*
 * Turns a no-argument method on a given object into a BooleanSupplier, calling it by reflection on
 * each request.
 */
package net.obnevex.nops.util;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

public class MethodBooleanSupplier implements BooleanSupplier {

    private final Object instance;
    private final Method declaredMethod;

    public MethodBooleanSupplier(Object instance, Method declaredMethod) {
        this.instance = instance;
        this.declaredMethod = declaredMethod;
        // Access is opened up front so that non-public methods can be called too.
        declaredMethod.setAccessible(true);
    }

    @Override
    public boolean getAsBoolean() {
        try {
            return (Boolean) declaredMethod.invoke(instance);
        } catch (Exception e) {
            return false;
        }
    }
}
