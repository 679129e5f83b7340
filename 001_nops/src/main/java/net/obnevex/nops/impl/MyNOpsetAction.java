/*
 * Wraps one reflected opset method so it can be described, checked and invoked as an action, whose
 * mode selects the role it plays. The constructor reads the method's NOpsAction annotation and
 * builds one MyNOpsetParam per parameter. The help text, label and dependency getters read from
 * that annotation, with fallbacks when it is absent or blank. isEnabled lazily builds and caches a
 * supplier from an optional sibling boolean method and the onlyif expression. runCommand, in
 * ACTION mode, first runs the opset's before-all actions that have not yet run and then its
 * before-each actions, and only then invokes the method itself.
 */
package net.obnevex.nops.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.obnevex.nops.api.NOpsAction;
import net.obnevex.nops.api.NOpsetAction;
import net.obnevex.nops.api.NOpsetActionParam;
import net.obnevex.nops.api.NOpsetDef;
import net.obnevex.nops.util.AndBooleanSupplier;
import net.obnevex.nops.util.MethodBooleanSupplier;
import net.obnevex.nops.util.TypeHelper;
import net.obnevex.nuts.expr.NExprCallContext;
import net.obnevex.nuts.expr.NExprCallHandler;
import net.obnevex.nuts.expr.NExprContext;
import net.obnevex.nuts.expr.NExprContextBuilder;
import net.obnevex.nuts.expr.NExprFunction;
import net.obnevex.nuts.expr.NExprNode;
import net.obnevex.nuts.expr.NExprNodeValue;
import net.obnevex.nuts.io.NPrintStream;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NExceptions;
import net.obnevex.nuts.util.NOptional;

import static net.obnevex.nops.util.NOpsUtils.keyOf;
import static net.obnevex.nuts.text.NMsg.ofStyledPrimary1;
import static net.obnevex.nuts.util.NBlankable.isBlank;
import static net.obnevex.nuts.util.NExceptions.ofUncheckedException;
import static net.obnevex.nuts.util.NStringUtils.repeat;
import static net.obnevex.nuts.util.NStringUtils.splitLines;

/**
 * simple wrapper for {@link Method} representing an Opset method
 */
public class MyNOpsetAction implements NOpsetAction {
    private final NOpsetDef nOpsetDef;
    private final NOpsetDef nOpset;
    private final Method m;
    private final NOpsAction actionAnn;
    /**
     * One entry per method parameter, in declaration order, so a list index matches the
     * parameter's position in the invoke argument array.
     */
    private final List<MyNOpsetParam> parameters = new ArrayList<>();
    private Mode mode;
    private long invocationCount;
    /**
     * Built on the first isEnabled call and reused afterwards, so the onlyif expression is parsed
     * only once.
     */
    private BooleanSupplier enabledSupplier;

    public MyNOpsetAction(NOpsetDef nOpsetDef,NOpsetDef nOpset, Method m, Mode mode) {
        this.nOpsetDef = nOpsetDef;
        this.nOpset = nOpset;
        this.m = m;
        this.actionAnn = m.getAnnotation(NOpsAction.class);
        Parameter[] parameters = m.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            this.parameters.add(new MyNOpsetParam(parameter, i, this));
        }
        // Before-all and before-each methods are called with no arguments from runCommand, so any
        // declared parameter is rejected here; only these two modes are made accessible at this
        // point.
        switch (mode){
            case BEFORE_ALL:
            {
                if(parameters.length>0){
                    throw new IllegalArgumentException("Cannot have parameters in @NOpsBeforeAllAction");
                }
                m.setAccessible(true);
                break;
            }
            case BEFORE_EACH:
            {
                if(parameters.length>0){
                    throw new IllegalArgumentException("Cannot have parameters in @NOpsBeforeEachAction");
                }
                m.setAccessible(true);
                break;
            }
        }
        this.mode=mode;
    }

    public Class getDeclaringClass(){
        return m.getDeclaringClass();
    }

    public Mode mode(){
        return mode;
    }

    public void printHelp(NPrintStream out, boolean shortHelp, String prefix){
        if(prefix==null){
            prefix="";
        }
        out.println(NMsg.ofC("%s %s : %s",
                prefix,
                ofStyledPrimary1(keyOf(getLabel())),
                getShortDescription()));
        if(shortHelp){
            return;
        }
        // Measures the rendered header up to the colon so that long-description lines below line
        // up under the text that follows it.
        int prefixCount = NMsg.ofC("%s %s :",
                prefix, ofStyledPrimary1(keyOf(getLabel())))
                .toString().length();
        String longDesc = getLongDescription();
        if(!isBlank(longDesc)){
            for (String line : splitLines(longDesc.trim())) {
                out.println(NMsg.ofC("%s%s",repeat(' ',prefixCount),line));
            }
        }
        if(getParams().length>0){
            out.println(NMsg.ofC("%s %s has %s param%s",
                    prefix+"   ",
                    ofStyledPrimary1(keyOf(getLabel())),
                    getParams().length,
                    getParams().length==1?"":"s"
                    ));
            for (NOpsetActionParam param : getParams()) {
                param.printHelp(out,false,prefix+"      ");
            }
        }
    }

    public String getShortDescription() {
        String shortDescription = "";
        if (actionAnn != null) {
            shortDescription = actionAnn.shortDescription();
        }
        // A blank or missing annotation text falls back to a description built from
        // Method.toString, so help never shows an empty entry.
        if (isBlank(shortDescription)) {
            return "action implementation as method " + m;
        }
        return shortDescription.trim();
    }

    public String getLongDescription() {
        String longDescription = "";
        if (actionAnn != null) {
            longDescription = actionAnn.longDescription();
        }
        return longDescription;
    }

    public String getName() {
        return m.getName();
    }

    public String getLabel() {
        String name = "";
        if (actionAnn != null) {
            name = actionAnn.label();
        }
        if (!isBlank(name)) {
            // Spaces become underscores so the label can be used as a single command token, e.g. "
            // run all " gives "run_all".
            name = name.trim().replace(" ", "_");
        }
        if (isBlank(name)) {
            return m.getName();
        }
        return name;
    }

    public String[] dependsOn() {
        return actionAnn == null ? new String[0] : actionAnn.dependsOn();
    }

    public String[] tags() {
        return actionAnn == null ? new String[0] : actionAnn.tags();
    }

    public String onlyif() {
        return actionAnn == null ? "" : actionAnn.onlyif();
    }

    public long getInvocationCount() {
        return invocationCount;
    }

    public NOpsetDef opset() {
        return nOpsetDef;
    }


    public NOpsetActionParam[] getParams() {
        // Returns a new array on each call, so callers cannot alter the internal list through it.
        return parameters.toArray(new NOpsetActionParam[0]);
    }

    @Override
    public NOpsetActionParam getParam(int index) {
        return parameters.get(index);
    }

    public Method getMethod() {
        return m;
    }

    @Override
    public boolean isEnabled() {
        if (enabledSupplier == null) {
            BooleanSupplier enabledFunctionSupplier = () -> true;
            BooleanSupplier enabledExprSupplier = () -> true;
            // For a method named "deploy" the looked-up companion is "isEnabledDeploy" in the
            // declaring class; the first letter is upper-cased to form the camel-case name.
            String name = m.getName();
            if (name.length() > 0) {
                String enabledMethodName = "isEnabled" + name.substring(0, 1).toUpperCase() + name.substring(1);
                Method declaredMethod = TypeHelper.getDeclaredMethod(m.getDeclaringClass(), enabledMethodName);
                if (declaredMethod != null) {
                    // Only a primitive boolean return is accepted; any other return type is
                    // reported on standard error and the method then counts as enabled by that
                    // rule.
                    if (declaredMethod.getReturnType() == boolean.class) {
                        enabledFunctionSupplier = new MethodBooleanSupplier(nOpsetDef.enhancedOpset(),declaredMethod);
                    } else {
                        System.err.println("expected boolean return type for " + declaredMethod);
                    }
                }
            }
            // With no onlyif expression the expression part stays a constant true supplier.
            if(!isBlank(onlyif().trim())){
                NExprContext exprContext = NExprContextBuilder.of().declareBuiltins()
                        .declareFunctions((fctName, args, context) -> {
                            // Functions used in the expression are resolved by name and by the
                            // runtime classes of their arguments on the class of rawOpset(); a
                            // null argument passes a null class.
                            Method fctMethod = TypeHelper.getDeclaredMethodRuntime(nOpset.rawOpset().getClass(), fctName,
                                    Arrays.stream(args).map(x->x==null?null:x.getClass()).toArray(Class[]::new));
                            if(fctMethod==null){
                                throw new IllegalArgumentException("not found method "+fctName+ Arrays.asList(args));
                            }
                            fctMethod.setAccessible(true);
                            return NOptional.of(NExprFunction.of(fctName, new NExprCallHandler() {
                                @Override
                                public Object eval(NExprCallContext callContext) {
                                    List<NExprNodeValue> args=callContext.args();
                                    try {
                                        // The resolved method is found on the raw opset's class
                                        // but invoked on enhancedOpset(), with each argument value
                                        // read, an error value turned into an exception, and a
                                        // missing value passed as null.
                                        return fctMethod.invoke(nOpset.enhancedOpset(),
                                                args.stream().map(x->x.value().ifErrorThrow().orNull()).toArray());
                                    } catch (IllegalAccessException e) {
                                        throw new RuntimeException(NExceptions.getErrorMessage(e),e);
                                    } catch (InvocationTargetException e) {
                                        Throwable c = e.getCause();
                                        // A runtime exception thrown by the function propagates
                                        // unwrapped; a checked cause is wrapped with its message.
                                        if(c instanceof RuntimeException){
                                            throw (RuntimeException) c;
                                        }
                                        throw new RuntimeException(NExceptions.getErrorMessage(c),c);
                                    }
                                }
                            }));
                        }).buildMutable();
                NExprNode parsed = exprContext.parse(onlyif().trim()).get();
                enabledExprSupplier = new BooleanSupplier() {
                    @Override
                    public boolean getAsBoolean() {
                        // The expression must evaluate to a Boolean; any other result fails the
                        // cast when isEnabled is called.
                        return (Boolean) parsed.eval(exprContext).get();
                    }
                };
            }
            // Both rules are combined into one cached supplier, so the companion method and the
            // expression are evaluated again on every isEnabled call.
            enabledSupplier = new AndBooleanSupplier(enabledFunctionSupplier, enabledExprSupplier);
        }
        return enabledSupplier.getAsBoolean();
    }


    public void runCommand(Object[] params){
        switch (mode){
            case ACTION:{
                // A before-all action runs only while its invocation count is zero, so it executes
                // at most once across all action calls that complete normally.
                for (NOpsetAction a : nOpsetDef.getBeforeAll()) {
                    if(a.getInvocationCount()==0){
                        a.runCommand();
                    }
                }
                for (NOpsetAction a : nOpsetDef.getBeforeEach()) {
                    a.runCommand();
                }
                break;
            }
        }
        try {
            // The count is raised before the call, so an invocation that throws is still counted
            // and a failed before-all action is not run again.
            invocationCount++;
            this.m.invoke(nOpset.enhancedOpset(), params);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures, including exceptions thrown by the method, are rethrown as
            // unchecked exceptions.
            throw ofUncheckedException(e);
        }
    }
}
