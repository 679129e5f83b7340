/*
 * Turns a no-argument method on a given object into a BooleanSupplier, calling it by reflection on
 * each request.
 */
package net.obnevex.nops.util;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

public class MethodBooleanSupplier implements BooleanSupplier {

    private final Object gem;
    private final Method declaredMethod;

    public MethodBooleanSupplier(Object gem, Method declaredMethod) {
        this.gem = gem;
        this.declaredMethod = declaredMethod;
        // Access is opened up front so that non-public methods can be called too.
        declaredMethod.setAccessible(true);
    }

    @Override
    public boolean getAsBoolean() {
        try {
            return (Boolean) declaredMethod.invoke(gem);
        } catch (Exception e) {
            return false;
        }
    }
}
