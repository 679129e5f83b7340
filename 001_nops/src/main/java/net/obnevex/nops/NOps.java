/*
 * Holds an operations context: a scoped current instance, a start time, two variable tables, and
 * access to configuration, class loader, projects and modules. Variable lookup tries the instance
 * table, then the defaults table, then a few built-in names, system properties and the
 * environment; string values containing '$' are resolved again with a smaller recursion budget.
 * runWith and callWith bind this instance as current while a task runs, and the Env variants do
 * the same on a copy carrying one extra variable. ByteBuddy subclasses add NOpsLog logging around
 * selected methods, and the interactive methods run the best-scored runner from the factory
 * loader.
 */
package net.obnevex.nops;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;
import net.bytebuddy.matcher.ElementMatchers;
import net.obnevex.nops.api.NOpsInteractiveGroupArgs;
import net.obnevex.nops.api.NOpset;
import net.obnevex.nops.api.NOpsetDef;
import net.obnevex.nops.api.NopsEnhanced;
import net.obnevex.nops.api.VarDef;
import net.obnevex.nops.box.prj.NProjects;
import net.obnevex.nops.conf.NopsConf;
import net.obnevex.nops.spi.NopsModule;
import net.obnevex.nops.util.CommonDateFormat;
import net.obnevex.nops.util.NOpsInteractiveGroupRunnerFactoryLoader;
import net.obnevex.nops.util.TypeHelper;
import net.obnevex.nuts.Nuts;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.concurrent.NCallable;
import net.obnevex.nuts.concurrent.NScopedValue;
import net.obnevex.nuts.concurrent.NScoredCallable;
import net.obnevex.nuts.core.NMutableClassLoader;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NExceptions;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.nuts.util.NScorable;
import net.obnevex.nuts.util.NStream;

public class NOps {
    /**
     * Its version is the running Nuts version with ".0" appended.
     */
    public static final NId DESKTOP_EXTENSION = NId.of("net.obnevex.nops:nops-desktop-lib#" + Nuts.version() + ".0");
    /**
     * Holds the instance bound by runWith/callWith; of() falls back to a newly constructed one
     * when none is present.
     */
    private static NScopedValue<NOps> current = new NScopedValue<>();
    /**
     * Default instant for timeOrNow and formatInstant, fixed at construction and carried over by
     * copy.
     */
    private Instant startTime = Instant.now();
    /**
     * Defaults set through setDefaultsEnv, consulted only after vars has no non-null value for a
     * name.
     */
    private Map<String, VarDef<?>> commonVars = new HashMap<>();
    /**
     * Per-instance variables, looked up first; insertion ordered, and cleared by resetVars.
     */
    private Map<String, VarDef<?>> vars = new LinkedHashMap<>();
    /**
     * Supplies the runner factories, through a fast iterator and a slow iterator that serves as
     * fallback.
     */
    private NOpsInteractiveGroupRunnerFactoryLoader opsInteractiveGroupRunnerFactoryLoader = new NOpsInteractiveGroupRunnerFactoryLoader();
    private NopsConf conf;
    private NOpsets opsets;

    public static NOps of() {
        return current.computeIfAbsent(NOps::new);
    }

    /**
     * Unlike of(), never constructs an instance; it wraps the current one, which may be absent, in
     * an optional named "nops".
     */
    public static NOptional<NOps> get() {
        return NOptional.ofNamed(current.get(), "nops");
    }

    /**
     * A fresh configuration is built around this instance, so each public construction gets its
     * own conf.
     */
    public NOps() {
        this.conf = new NopsConf(this);
        this.opsets = new NOpsets();
    }

    /**
     * Used by copy so the copy shares conf and opsets instead of building new ones.
     */
    private NOps(NopsConf conf, NOpsets opsets) {
        this.opsets = opsets;
        this.conf = conf;
    }

    public NOpsets opsets() {
        return opsets;
    }

    public NopsConf conf() {
        return conf;
    }

    /**
     * Plain ClassLoader view of the mutable class loader kept by the configuration.
     */
    public ClassLoader javaClassloader(){
        return nopsClassloader().asClassLoader();
    }

    public NMutableClassLoader nopsClassloader() {
        return conf().getNopsClassloader();
    }

    public NProjects projects() {
        return conf().projects();
    }

    public List<NopsModule> modules() {
        return conf().modules();
    }

    public void runWith(Runnable r) {
        current.runWith(this, r);
    }

    public <T> T callWith(Callable<T> r) {
        // The Callable is adapted to NCallable before being run with this instance bound as
        // current.
        return current.callWith(this, NCallable.of(r));
    }

    /**
     * The variable is set only on a copy, so this instance's tables stay unchanged; a null def
     * removes the name in the copy.
     */
    public void runWithEnv(String name, VarDef<?> def, Runnable r) {
        NOps n = copy();
        n.set(name, def);
        n.runWith(r);
    }

    public <T> T callWithEnv(String name, VarDef<?> def, Callable<T> r) {
        NOps n = copy();
        n.set(name, def);
        return n.callWith(r);
    }

    /**
     * Returns n when given, otherwise the start time, and the current time only when the start
     * time has been set to null.
     */
    public Instant timeOrNow(Instant n) {
        if (n == null) {
            if (startTime == null) {
                return Instant.now();
            }
            return startTime;
        }
        return n;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public NOps setStartTime(Instant startTime) {
        this.startTime = startTime;
        return this;
    }

    public NPath path(String s) {
        // Variable references in s are expanded through resolve before the path is built.
        return NPath.of(resolve(s));
    }

    public String formatInstant(String format) {
        return formatInstant(format, null);
    }

    public String formatInstant(CommonDateFormat format) {
        // A null instant leaves the choice between now and the start time to format.curr().
        return formatInstant(format, null);
    }

    public String formatInstant(CommonDateFormat format, Instant instant) {
        // With no instant, a "current" format uses now; any other uses the start time, or now when
        // the start time is null.
        if (instant == null) {
            if (format.curr()) {
                instant = Instant.now();
            } else {
                if (startTime != null) {
                    instant = startTime;
                } else {
                    instant = Instant.now();
                }
            }
        }
        return formatInstant(format.pattern(), instant);
    }

    public String formatInstant(String format, Instant instant) {
        // Formats in the system default zone; DateTimeFormatter.ofPattern rejects an invalid
        // pattern with IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format).withZone(ZoneId.systemDefault());
        return formatter.format(timeOrNow(instant));
    }

    public void sleepSeconds(int i) {
        // Converted to milliseconds in int arithmetic, e.g. 5 becomes 5000.
        sleepMillis(i * 1000);
    }

    public void sleepMillis(int i) {
        try {
            // A negative value makes Thread.sleep throw IllegalArgumentException; an interrupt
            // ends the sleep early without reaching the caller.
            Thread.sleep(i);
        } catch (InterruptedException e) {
            //do nothing
        }
    }

    /**
     * Generates a subclass of clazz that implements the NopsEnhanced marker and routes every
     * intercepted method to MyBuddyTypeInterceptor, injects it into clazz's own loader and
     * instantiates it; clazz needs a no-arg constructor, and any failure is wrapped in a
     * RuntimeException.
     */
    public <T> T enhanceType(Class<T> clazz) {
        try {
            Class<? extends T> dynamicType = new ByteBuddy()
                    .subclass(clazz)
                    .implement(NopsEnhanced.class)
                    .method(ElementMatchers.any())
                    .intercept(MethodDelegation.to(new MyBuddyTypeInterceptor()))
                    .make()
                    .load(clazz.getClassLoader(), ClassLoadingStrategy.Default.INJECTION)
                    .getLoaded();
            // A new class is generated and instantiated on each call.
            return dynamicType.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Enhancement failed : " + NExceptions.getErrorMessage(e), e);
        }
    }

    public <T> T enhanceInstance(T opset) {
        // Objects already carrying the marker are returned as they are, so a proxy is never
        // wrapped a second time.
        if (opset instanceof NopsEnhanced) {
            return opset;
        }
        try {
            // Subclasses the object's runtime class; intercepted calls are forwarded to the
            // original object, so its state stays the one used.
            Class<? extends T> proxyClass = new ByteBuddy()
                    .subclass((Class<T>) opset.getClass())  // Cast to T for subclassing
                    .implement(NopsEnhanced.class)
                    .method(ElementMatchers.any())
                    .intercept(MethodDelegation.to(new MyBuddyInstanceInterceptor<>(opset)))
                    .make()
                    .load(opset.getClass().getClassLoader(), ClassLoadingStrategy.Default.INJECTION)
                    .getLoaded();
            // The proxy is built through the subclass's no-arg constructor, which runs the
            // superclass constructor; its own fields are separate from the delegate's.
            return proxyClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Instance enhancement failed : " + NExceptions.getErrorMessage(e), e);
        }
    }

    /**
     * For methods accepted by TypeHelper.isNopsGoodMethod, runs the inherited implementation
     * inside NOpsLog at level 2 and returns null, dropping its result; other methods call the
     * inherited implementation directly and return its result.
     */
    public class MyBuddyTypeInterceptor {
        @RuntimeType
        public Object intercept(
                @This Object obj,
                @Origin Method method,
                @SuperCall Callable<Object> superCall,
                @AllArguments Object[] args
        ) throws Exception {
            // Call the original implementation
            if (TypeHelper.isNopsGoodMethod(method)) {
                NOpsLog.doWithLogWithLevel(2,
                        () -> {
                            try {
                                superCall.call();
                            } catch (Throwable e) {
                                // Converts checked exceptions from the inherited call into
                                // unchecked ones so they can leave the Runnable.
                                throw NExceptions.ofUncheckedException(e);
                            }
                        }
                );
                return null;
            }
            return superCall.call();
        }
    }

    /**
     * Forwards every intercepted call by reflection to the wrapped object; accepted methods go
     * through NOpsLog at level 3 and keep their return value.
     */
    public class MyBuddyInstanceInterceptor<T> {
        private final T delegate;

        public MyBuddyInstanceInterceptor(T delegate) {
            this.delegate = delegate;
        }

        @RuntimeType
        public Object intercept(
                @Origin Method method,
                @AllArguments Object[] args
        ) throws Throwable {
            // Lets reflection invoke the delegate's non-public methods too.
            method.setAccessible(true);
            if (TypeHelper.isNopsGoodMethod(method)) {
                return NOpsLog.callWithLogWithLevel(3,
                        () -> {
                            try {
                                return method.invoke(delegate, args);
                            } catch (Throwable e) {
                                // Unwraps InvocationTargetException so the delegate's own
                                // exception leaves the lambda; NOpsLog then turns it into an
                                // unchecked exception.
                                throw rethrow(e instanceof InvocationTargetException ? e.getCause() : e);
                            }
                        }
                );
            }
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                // Rethrows the delegate's exception itself rather than the reflection wrapper.
                throw e.getCause();
            }
        }

        /**
         * Because the cast to T is erased, the throwable is thrown unchanged, checked or not; the
         * RuntimeException return type lets callers write throw.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }


    /**
     * Each class is instantiated with its no-arg constructor and wrapped in an NOpsetDef before
     * the NOpsetDef overload runs.
     */
    public void runInteractiveGroups(Class<? extends NOpset>... groups) {
        runInteractiveGroups(Arrays.stream(groups).map(x -> {
            try {
                return x.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(NExceptions.getErrorMessage(e), e);
            } catch (InvocationTargetException e) {
                // A RuntimeException thrown by the constructor propagates as is; any other cause,
                // Errors included, is wrapped.
                Throwable c = e.getCause();
                if (c instanceof RuntimeException) {
                    throw (RuntimeException) c;
                }
                throw new RuntimeException(NExceptions.getErrorMessage(c), c);
            }
        }).map(x -> NOpsetDef.of(x)).toArray(NOpsetDef[]::new));
    }

    /**
     * With this instance bound as current, asks every factory for a trace runner around r and runs
     * the best-scored one; only when the fast iterator yields none is the slow iterator queried
     * the same way.
     */
    public void runInteractiveGlobal(String name, Runnable r) {
        runWith(() -> {
            NStream<NScoredCallable<Runnable>> map = NStream.ofIterator(opsInteractiveGroupRunnerFactoryLoader.iteratorFast()).map(x -> x.createTraceRunner(r));
            NOptional<NScoredCallable<Runnable>> resolved = NScorable.query().withName(NMsg.ofC("interactive runnable %s", name)).fromStream(map).best();
            if (resolved.isPresent()) {
                resolved.get().call().run();
                return;
            }
            {
                NStream<NScoredCallable<Runnable>> map2 = NStream.ofIterator(opsInteractiveGroupRunnerFactoryLoader.iteratorSlow()).map(x -> x.createTraceRunner(r));
                NOptional<NScoredCallable<Runnable>> resolved2 = NScorable.query().withName(NMsg.ofC("interactive runnable %s", name)).fromStream(map2).best();
                resolved2.get().call().run();
            }
        });
    }

    /**
     * Same fast-then-slow selection as runInteractiveGlobal, but with action runners built from
     * arguments that name no opsets and have a null name.
     */
    public void runInteractiveGroups() {
        runWith(() -> {
            NOpsInteractiveGroupArgs args = new NOpsInteractiveGroupArgs();
            args.setName(null);
            NStream<NScoredCallable<Runnable>> map = NStream.ofIterator(opsInteractiveGroupRunnerFactoryLoader.iteratorFast()).map(x -> x.createActionRunner(args));
            NOptional<NScoredCallable<Runnable>> resolved = NScorable.query().withName(NMsg.ofC("interactive group %s", args.getName())).fromStream(map).best();
            if (resolved.isPresent()) {
                resolved.get().call().run();
                return;
            }
            {
                NStream<NScoredCallable<Runnable>> map2 = NStream.ofIterator(opsInteractiveGroupRunnerFactoryLoader.iteratorSlow()).map(x -> x.createActionRunner(args));
                NOptional<NScoredCallable<Runnable>> resolved2 = NScorable.query().withName(NMsg.ofC("interactive group %s", args.getName())).fromStream(map2).best();
                resolved2.get().call().run();
            }
        });
    }

    /**
     * Same selection as the no-argument overload, with the given opsets handed to each factory in
     * the arguments.
     */
    public void runInteractiveGroups(NOpsetDef... opsets) {
        runWith(() -> {
            NOpsInteractiveGroupArgs args = new NOpsInteractiveGroupArgs();
            args.setOpsets(opsets);
            args.setName(null);
            NStream<NScoredCallable<Runnable>> map = NStream.ofIterator(opsInteractiveGroupRunnerFactoryLoader.iteratorFast()).map(x -> x.createActionRunner(args));
            NOptional<NScoredCallable<Runnable>> resolved = NScorable.query().withName(NMsg.ofC("interactive group %s", args.getName())).fromStream(map).best();
            if (resolved.isPresent()) {
                resolved.get().call().run();
                return;
            }
            {
                NStream<NScoredCallable<Runnable>> map2 = NStream.ofIterator(opsInteractiveGroupRunnerFactoryLoader.iteratorSlow()).map(x -> x.createActionRunner(args));
                NOptional<NScoredCallable<Runnable>> resolved2 = NScorable.query().withName(NMsg.ofC("interactive group %s", args.getName())).fromStream(map2).best();
                resolved2.get().call().run();
            }
        });
    }

    /**
     * HOME reads user.home on each lookup; as defaults are checked before the built-in names, it
     * takes precedence over the built-in HOME case in get.
     */
    public NOps setDefaultsEnv() {
        setDefaultsEnv(
                "HOME", new VarDef<String>() {
                    @Override
                    public String eval(String name) {
                        return System.getProperty("user.home");
                    }
                }
        );
        return this;
    }

    public NOps setDefaultsEnv(String name, String value) {
        // A null value removes the default instead of storing one.
        return setDefaultsEnv(name, value == null ? null : new VarDef<String>() {
            @Override
            public String eval(String name) {
                return value;
            }
        });
    }

    public NOps setDefaultsEnv(String name, VarDef<?> var) {
        // The name must be non-null; a null var removes the entry.
        NAssert.requireNamedNonNull(name, "name");
        if (var == null) {
            commonVars.remove(name);
        } else {
            commonVars.put(name, var);
        }
        return this;
    }

    /**
     * Only per-instance variables are cleared; defaults stay.
     */
    public NOps resetVars() {
        vars.clear();
        return this;
    }

    /**
     * Re-setting an existing name replaces its definition but keeps its original insertion
     * position in the LinkedHashMap.
     */
    public NOps set(String name, VarDef<?> var) {
        if (var == null) {
            this.vars.remove(name);
        } else {
            this.vars.put(name, var);
        }
        return this;
    }

    public NOps set(String name, String value) {
        return set(name, value == null ? null : new VarDef() {
            @Override
            public Object eval(String name) {
                return value;
            }
        });
    }

    /**
     * A null map is ignored, and null values remove their names.
     */
    public NOps setAll(Map<String, String> all) {
        if (all != null) {
            for (Map.Entry<String, String> e : all.entrySet()) {
                set(e.getKey(), e.getValue());
            }
        }
        return this;
    }

    public NOps undeclare(String name) {
        set(name, (VarDef) null);
        return this;
    }

    /**
     * A null name returns null, not an empty optional, and a budget of zero or less throws. A
     * definition whose eval gives null falls through to the next source. For example, "USER"
     * absent from both tables gives the user.name property, and an unknown name gives a named
     * empty optional.
     */
    public NOptional<Object> get(String varName, int maxLoop) {
        if (varName == null) {
            return null;
        }
        if (maxLoop <= 0) {
            throw new IllegalArgumentException("Too many recursions for " + varName);
        }
        VarDef<?> varDef = vars.get(varName);
        if (varDef != null) {
            Object o = varDef.eval(varName);
            if (o != null) {
                // Strings are expanded further, and each expansion spends one unit of the budget.
                return NOptional.ofNamed(expandVarValue(o, maxLoop), "var " + varName);
            }
        }

        varDef = commonVars.get(varName);
        if (varDef != null) {
            Object o = varDef.eval(varName);
            if (o != null) {
                return NOptional.ofNamed(expandVarValue(o, maxLoop), "var " + varName);
            }
        }
        switch (varName) {
            case "HOME": {
                return NOptional.of(NPath.ofUserHome().toString());
            }
            case "PWD": {
                return NOptional.of(NPath.ofUserDirectory().toString());
            }
            case "USER": {
                return NOptional.of(System.getProperty("user.name"));
            }
            default: {
                String v = System.getProperty(varName);
                if (v != null) {
                    return NOptional.of(v);
                }
                v = System.getenv(varName);
                if (v != null) {
                    return NOptional.of(v);
                }
                return NOptional.ofNamedEmpty("var " + varName);
            }
        }
    }

    /**
     * Only a String containing '$' is re-resolved, with maxLoop - 1; values that keep referring to
     * further variables lower the budget by one per level until get receives 0 and throws.
     */
    private Object expandVarValue(Object o, int maxLoop) {
        if (o instanceof String) {
            String u = (String) o;
            if (u.indexOf('$') >= 0) {
                return resolve(u, maxLoop - 1);
            }
        }
        return o;
    }

    /**
     * Starts with a budget of 128 nested expansions.
     */
    public NOptional<Object> get(String s) {
        return get(s, 128);
    }

    public List<String> resolve(List<String> str) {
        return str.stream().map(x -> resolve(x)).collect(Collectors.toList());
    }

    public String[] resolve(String[] str) {
        return Arrays.stream(str).map(x -> resolve(x)).toArray(String[]::new);
    }

    public String resolve(String str) {
        return resolve(str, 128);
    }

    public String resolve(String str, int maxLoops) {
        // Each variable reference is replaced by get(s, maxLoops).get() with the same budget;
        // expandVarValue lowers it only when a value itself needs expanding.
        return NMsg.ofV(str, s -> get(s, maxLoops).get()).toString();
    }

    /**
     * Shares conf and opsets but copies both variable tables into new maps, so later set calls on
     * either side stay separate; the copy gets its own runner factory loader and this instance's
     * start time.
     */
    public NOps copy() {
        NOps b = new NOps(conf, opsets);
        b.commonVars = new LinkedHashMap<>(this.commonVars);
        b.vars = new LinkedHashMap<>(this.vars);
        b.startTime = this.startTime;
        return b;
    }
}
