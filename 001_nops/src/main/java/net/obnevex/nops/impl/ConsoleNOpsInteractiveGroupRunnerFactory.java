/*
 * Turns the application arguments into a call of an opset action. run finds the opset, then the
 * action, and parses --name=value pairs into a map. bind then takes entries out of that map one
 * parameter at a time, and any entry left over is an error. Each argument must therefore match
 * either a parameter or a property of an exploded parameter.
 */
package net.obnevex.nops.impl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsInteractiveGroupArgs;
import net.obnevex.nops.api.NOpsInteractiveGroupRunnerFactory;
import net.obnevex.nops.api.NOpsetAction;
import net.obnevex.nops.api.NOpsetActionParam;
import net.obnevex.nops.api.NOpsetDef;
import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.concurrent.NScoredCallable;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.reflect.NReflectProperty;
import net.obnevex.nuts.reflect.NReflectType;
import net.obnevex.nuts.reflect.NReflectRepository;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NStringUtils;

import static net.obnevex.nops.util.NOpsUtils.keyOf;

/**
 * runs opsets from the command line of the application:
 * no argument lists the opsets and their actions,
 * {@code <opset> <action> --help} prints the help of an action and
 * {@code <opset> <action> [--name=value ...]} runs it.
 */
public class ConsoleNOpsInteractiveGroupRunnerFactory implements NOpsInteractiveGroupRunnerFactory {

    @Override
    public NScoredCallable<Runnable> createTraceRunner(Runnable r) {
        return NScoredCallable.of(1, () -> r);
    }

    @Override
    public NScoredCallable<Runnable> createActionRunner(NOpsInteractiveGroupArgs args) {
        // the arguments are read from NApp when the runnable runs, not when it is created.
        return NScoredCallable.of(1, () -> () -> run(args.getOpsets(), NApp.of().getArgs()));
    }

    private void run(NOpsetDef[] opsets, String[] cmd) {
        NOps nops = NOps.of();
        NOpsetDef[] all = nops.opsets().opsets(nops.conf().isEnableDemo());
        // when no opsets are given, all opsets are used, and demo ones only when the config
        // enables them.
        if (opsets == null) {
            opsets = all;
        }
        if (cmd.length == 0) {
            // sorts the array it is given in place, by name.
            Arrays.sort(opsets, Comparator.comparing(NOpsetDef::getName));
            for (NOpsetDef opset : opsets) {
                NOut.println(NMsg.ofC("%s : %s", NMsg.ofStyledPrimary1(keyOf(opset.getName())), opset.getShortDescription()));
                for (NOpsetAction action : opset.getActions()) {
                    action.printHelp(NOut.out(), true, " ");
                }
            }
            return;
        }
        // names are compared through keyOf, so the tests' Sample finds sample.
        NOpsetDef opset = Arrays.stream(opsets).filter(x -> keyOf(x.getName()).equals(keyOf(cmd[0]))).findFirst()
                .orElseThrow(() -> new NIllegalArgumentException(NMsg.ofC("unknown opset %s", cmd[0])));
        if (cmd.length < 2) {
            throw new NIllegalArgumentException(NMsg.ofC("missing action of %s", cmd[0]));
        }
        NOpsetAction action = opset.getActions().stream()
                .filter(x -> keyOf(x.getLabel()).equals(keyOf(cmd[1])) || keyOf(x.getName()).equals(keyOf(cmd[1])))
                .findFirst()
                .orElseThrow(() -> new NIllegalArgumentException(NMsg.ofC("unknown action %s %s", cmd[0], cmd[1])));
        Map<String, String> values = new LinkedHashMap<>();
        // --count=3 stores "3" under keyOf("count") and a bare --help stores "true" under help;
        // when a name is repeated, the last value is kept.
        for (String a : Arrays.copyOfRange(cmd, 2, cmd.length)) {
            if (!a.startsWith("--")) {
                throw new NIllegalArgumentException(NMsg.ofC("expected --name=value, got %s", a));
            }
            int eq = a.indexOf('=');
            values.put(keyOf(eq < 0 ? a.substring(2) : a.substring(2, eq)), eq < 0 ? "true" : a.substring(eq + 1));
        }
        // help is checked before isEnabled, so the help of a disabled action can still be printed,
        // and no parameter is bound.
        if (values.containsKey("help")) {
            action.printHelp(NOut.out(), false, "");
            return;
        }
        if (!action.isEnabled()) {
            throw new NIllegalArgumentException(NMsg.ofC("action %s %s is disabled", cmd[0], cmd[1]));
        }
        NOpsetActionParam[] params = action.getParams();
        Object[] paramValues = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            paramValues[i] = bind(params[i], values);
        }
        // bind removes every key it uses, so what remains here matched no parameter, as --oops=1
        // does in the tests.
        if (!values.isEmpty()) {
            throw new NIllegalArgumentException(NMsg.ofC("unknown parameters %s", values.keySet()));
        }
        action.runCommand(paramValues);
    }

    private Object bind(NOpsetActionParam param, Map<String, String> values) {
        Class<?> type = param.getType();
        // the order of precedence is an explicit value, then the parameter's initial value, then
        // false or 0 for a primitive, then null for String[] and simple types. Any other type is
        // built as an object.
        String value = values.remove(keyOf(param.getName()));
        if (value != null) {
            return convert(value, type);
        }
        Object initial = param.initialValue();
        if (initial != null) {
            return NLiteral.of(initial).asType(type).get();
        }
        if (type.isPrimitive()) {
            return NLiteral.of(type == boolean.class ? "false" : "0").asType(type).get();
        }
        if (type == String[].class || isSimple(type)) {
            return null;
        }
        // exploded: one --property=value per property
        NReflectType reflectType = NReflectRepository.of().getType(type);
        Object instance = reflectType.newInstance();
        for (NReflectProperty p : reflectType.properties()) {
            String v = values.remove(keyOf(p.name()));
            if (v != null) {
                p.write(instance, convert(v, p.propertyType().javaType()));
            }
        }
        return instance;
    }

    private Object convert(String value, Class<?> type) {
        // a String[] value that does not start with [ is split on commas, so a,b gives [a, b],
        // while ['c'] is read as TSON.
        if (type == String[].class && !value.trim().startsWith("[")) {
            return NStringUtils.split(value, ",", true, true).toArray(new String[0]);
        }
        if (isSimple(type)) {
            return NLiteral.of(value).asType(type).get();
        }
        // values of other types, such as {count:4,name:'y'}, are parsed as TSON and then
        // converted.
        return NLiteral.of(NElementReader.ofTson().read(value)).asType(type).get();
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class;
    }
}
