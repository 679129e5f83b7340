/*
 * Wraps one reflected method parameter, reading its NOpsParam annotation once at construction to
 * supply its name, descriptions, selectable values and initial value. Help output goes through
 * printHelp, which looks up a reflective type description and hands it to printPropertyHelp. That
 * method prints a header, then an input hint chosen by type name, and for other types recurses
 * into each property with deeper indentation. Selectable and initial values come from annotation
 * strings parsed by NOpValuesParser, which receives a supplier of the owning action's enhanced
 * opset so it can reach it when the values are needed.
 */
package net.obnevex.nops.impl;

import java.lang.reflect.Parameter;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.obnevex.nops.api.NOpsParam;
import net.obnevex.nops.api.NOpsetAction;
import net.obnevex.nops.api.NOpsetActionParam;
import net.obnevex.nops.util.NOpValuesParser;
import net.obnevex.nuts.elem.NElements;
import net.obnevex.nuts.io.NPrintStream;
import net.obnevex.nuts.reflect.NReflectProperty;
import net.obnevex.nuts.reflect.NReflectRepository;
import net.obnevex.nuts.reflect.NReflectType;
import net.obnevex.nuts.text.NMsg;

import static net.obnevex.nops.util.NOpsUtils.keyOf;
import static net.obnevex.nuts.text.NMsg.ofStyledBool;
import static net.obnevex.nuts.text.NMsg.ofStyledNumber;
import static net.obnevex.nuts.text.NMsg.ofStyledPrimary4;
import static net.obnevex.nuts.text.NMsg.ofStyledPrimary5;
import static net.obnevex.nuts.text.NMsg.ofStyledString;
import static net.obnevex.nuts.util.NBlankable.isBlank;

/**
 * simple wrapper for  {@link Parameter} representing an Opset action parameter
 */
class MyNOpsetParam implements NOpsetActionParam {
    private Parameter parameter;
    private int index;
    private NOpsParam annotation;
    /**
     * Back-reference to the owning action, used only to reach its opset's enhanced instance when
     * values are parsed.
     */
    private NOpsetAction action;

    public MyNOpsetParam(Parameter parameter, int index, NOpsetAction action) {
        this.parameter = parameter;
        this.index = index;
        this.action = action;
        this.annotation = parameter.getAnnotation(NOpsParam.class);
    }

    public int index() {
        return index;
    }

    public String getName() {
        if (annotation != null) {
            String value = annotation.value();
            // Only an empty string falls back; a whitespace-only value is returned as it is.
            if (value.length() > 0) {
                return value;
            }
        }
        // Without an annotation value this is the reflected name, which is a synthesized name such
        // as arg0 unless parameter names were kept at compile time.
        return parameter.getName();
    }

    public String getShortDescription() {
        if (annotation != null) {
            String value = annotation.shortDescription();
            if (value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    public String getLongDescription() {
        if (annotation != null) {
            String value = annotation.longDescription();
            if (value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    public Class getType() {
        return parameter.getType();
    }

    public void printHelp(NPrintStream out, boolean shortHelp, String prefix){
        if(prefix==null){
            prefix="";
        }
        printPropertyHelp(out,getName(), NReflectRepository.of().getType(getType()),getShortDescription(),getLongDescription(),shortHelp,prefix);
    }

    public void printPropertyHelp(NPrintStream out, String propertyName, NReflectType propertyType, String shortDescription, String longDescription, boolean shortHelp,String prefix){
        if(prefix==null){
            prefix="";
        }
        // The " : " separator and the short description appear together, and only when the
        // description is not blank.
        out.println(NMsg.ofC("%s%s as %s %s%s",
                prefix,
                ofStyledPrimary4(keyOf(propertyName)),
                ofStyledPrimary5(typeNameOf(propertyType)),
                isBlank(shortDescription)?"":" : ",
                isBlank(shortDescription)?"":shortDescription
        ));
        if(shortHelp){
            return;
        }
        if(!isBlank(longDescription)){
            out.println(NMsg.ofC("%s%s",
                    prefix,
                    longDescription
            ));
        }
        // Chooses the input hint by fully qualified type name, so primitives and their wrappers
        // share a branch, e.g. both "int" and "java.lang.Long" show the numeric example 12.
        switch (propertyType.name()){
            case "boolean":
            case "java.lang.Boolean":{
                out.println(NMsg.ofC("%s this is a primitive type that can be passed as is (example %s)",prefix, ofStyledBool("true")));
                break;
            }
            case "java.lang.String":{
                out.println(NMsg.ofC("%s this is a primitive type that can be passed as is (example %s)",prefix, ofStyledString("one")));
                break;
            }
            case "int":
            case "java.lang.Integer":
            case "long":
            case "java.lang.Long":{
                out.println(NMsg.ofC("%s this is a primitive type that can be passed as is (example %s)",prefix, ofStyledNumber("12")));
                break;
            }
            case "float":
            case "java.lang.Float":
            case "double":
            case "java.lang.Double":{
                out.println(NMsg.ofC("%s this is a primitive type that can be passed as is (example %s)",prefix, ofStyledNumber("12.0")));
                break;
            }
            case "java.lang.String[]":{
                out.println(NMsg.ofC("%s this is a complex type that can be passed either as a comma separated string or as JSON",prefix ));
                out.println(NMsg.ofC("%s an example of json is : ['one','two']",prefix));
                out.println(NMsg.ofC("%s an example of comma separated string is : %s",prefix, ofStyledString("one,two")));
                break;
            }
            default:{
                out.println(NMsg.ofC("%s%s this is a complex type that can be passed either as JSON or as exploded",
                        prefix,
                        ofStyledPrimary4(keyOf(propertyName))
                ));
                // Builds a default instance of the type and prints its element form as the JSON
                // sample, so the type must be instantiable through the reflection repository.
                out.println(NMsg.ofC("%s an example of json is : %s",prefix, NElements.of().toElement(propertyType.newInstance())));
                out.println(NMsg.ofC("%s an example of exploded is : %s",prefix,
                                propertyType.properties().stream().map(x->"--"+keyOf(x.name())+"=...").collect(Collectors.joining(" "))));
                for (NReflectProperty p : propertyType.properties()) {
                    // Recursion passes null descriptions, so nested lines show only name, type and
                    // type hint, each level indented by four more spaces.
                    printPropertyHelp(out,p.name(),p.propertyType(),null,null,shortHelp,prefix+"    ");
                }
                break;
            }
        }
    }

    private String typeNameOf(NReflectType type) {
        String s = type.name();
        // Only the java.lang package is stripped, e.g. "java.lang.String" prints as "String" while
        // other packages keep their full name.
        if(s.startsWith("java.lang.")){
            return s.substring("java.lang.".length());
        }
        return s;
    }

    public Supplier<Object[]> valuesSupplier() {
        NOpsParam opValues = parameter.getAnnotation(NOpsParam.class);
        // A missing annotation passes null to the parser; the opset instance is supplied lazily
        // rather than fetched here.
        return NOpValuesParser.parseAs(opValues == null ? null : opValues.selectableValues(), Object[].class,()->action.opset().enhancedOpset());
    }

    public Object[] values() {
        NOpsParam opValues = parameter.getAnnotation(NOpsParam.class);
        Supplier<Object[]> valuesSuppliers= NOpValuesParser.parseAs(opValues == null ? null : opValues.selectableValues(), Object[].class,()->action.opset().enhancedOpset());
        // Re-parses the annotation on each call and returns null when the parser yields no
        // supplier.
        return valuesSuppliers==null?null:valuesSuppliers.get();
    }

    @Override
    public Supplier<Object> initialValueSupplier() {
        // Returns null when there is no annotation or its initial value is blank.
        if(annotation!=null){
            String v = annotation.initialValue();
            if(!isBlank(v)){
                return NOpValuesParser.parseAs(v, Object.class,()->action.opset().enhancedOpset());
            }
        }
        return null;
    }

    @Override
    public Object initialValue() {
        if(annotation!=null){
            String v = annotation.initialValue();
            if(!isBlank(v)){
                Supplier<Object> valuesSuppliers= NOpValuesParser.parseAs(v, Object.class,()->action.opset().enhancedOpset());
                // Unlike initialValueSupplier, this parses and evaluates the value at once on each
                // call.
                return valuesSuppliers.get();
            }
        }
        return null;
    }
}
