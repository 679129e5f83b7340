/*
 * Builds the runtime model of one opset instance by reflection on its class, through of. The
 * constructor reads NOpsetInfo for the name, description and demo flag. It then sorts the methods
 * that TypeHelper accepts into three lists by mode, wrapping each in a MyNOpsetAction that points
 * back to this definition. The enhanced instance is built only on the first request and then kept
 * for later calls.
 */
package net.obnevex.nops.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obnevex.nops.NOps;
import net.obnevex.nops.impl.MyNOpsetAction;
import net.obnevex.nops.util.TypeHelper;

/**
 * runtime definition of one opset instance: its name and its actions
 */
public class NOpsetDef {
    private final NOpset rawOpset;
    private final String name;
    private final String shortDescription;
    private final boolean demo;
    private final List<NOpsetAction> actions = new ArrayList<>();
    private final List<NOpsetAction> beforeAll = new ArrayList<>();
    private final List<NOpsetAction> beforeEach = new ArrayList<>();
    private Object enhancedOpset;

    private NOpsetDef(NOpset rawOpset) {
        this.rawOpset = rawOpset;
        Class<?> type = TypeHelper.unboxType(rawOpset.getClass());
        NOpsetInfo info = type.getAnnotation(NOpsetInfo.class);
        // A missing annotation or a blank name falls back to the simple class name, so a class
        // Deploy with no name given is named Deploy.
        this.name = info == null || info.name().isBlank() ? type.getSimpleName() : info.name();
        this.shortDescription = info == null ? "" : info.shortDescription();
        this.demo = info != null && info.demo();
        Set<String> seen = new HashSet<>();
        // Walks from the class up through its superclasses and stops before Object, so methods
        // declared by Object are never considered.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            // getDeclaredMethods returns methods in no fixed order; sorting by name makes each
            // class's methods come out in name order in the lists.
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method m : methods) {
                // The key is the name plus the parameter types, e.g. run[class java.lang.String].
                // Subclasses are visited first, so an override hides the superclass method with
                // the same signature.
                if (m.isSynthetic() || !seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) {
                    continue;
                }
                // The checks are tried in this order, so a method accepted as an action is never
                // also added as a hook.
                if (TypeHelper.isNopsGoodMethod(m)) {
                    actions.add(new MyNOpsetAction(this, this, m, NOpsetAction.Mode.ACTION));
                } else if (TypeHelper.isNopsGoodBeforeAllMethod(m)) {
                    beforeAll.add(new MyNOpsetAction(this, this, m, NOpsetAction.Mode.BEFORE_ALL));
                } else if (TypeHelper.isNopsGoodBeforeEachMethod(m)) {
                    beforeEach.add(new MyNOpsetAction(this, this, m, NOpsetAction.Mode.BEFORE_EACH));
                }
            }
        }
    }

    public static NOpsetDef of(NOpset opset) {
        return new NOpsetDef(opset);
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public boolean isDemo() {
        return demo;
    }

    public NOpset rawOpset() {
        return rawOpset;
    }

    /**
     * @return the opset wrapped so that each action call is logged
     */
    public synchronized Object enhancedOpset() {
        // The method is synchronized, so concurrent first calls build a single instance that all
        // later callers share.
        if (enhancedOpset == null) {
            enhancedOpset = NOps.of().enhanceInstance(rawOpset);
        }
        return enhancedOpset;
    }

    public List<NOpsetAction> getActions() {
        return actions;
    }

    public List<NOpsetAction> getBeforeAll() {
        return beforeAll;
    }

    public List<NOpsetAction> getBeforeEach() {
        return beforeEach;
    }
}
