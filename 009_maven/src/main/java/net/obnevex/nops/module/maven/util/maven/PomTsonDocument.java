/*
 * Reads a TSON tree from a path, exposes each top-level "pom" object as a Tom, and resolves
 * variables through a chain of lookup functions. Document-level defs and properties come from
 * top-level "define" and "properties" objects. Each Tom has its own defs and properties, and a
 * varsMapper that tries the Tom's params, then its own defs, then the document's defs.
 * Dependencies and build plugins are wrapped in small views that evaluate their parameters with
 * the Tom's or the list's mapper. load must run before toms(), defs() or props(), because they
 * read the loaded tree, and each lazy map is built on its first call and then cached.
 */
package net.obnevex.nops.module.maven.util.maven;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.obnevex.nops.util.vals.StringVal;
import net.obnevex.nops.util.vals.Val;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.elem.NArrayElement;
import net.obnevex.nuts.elem.NBinaryOperatorElement;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NOperatorSymbol;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.elem.NUpletElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NTrace;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NExceptions;
import net.obnevex.nuts.util.NNameFormat;

public class PomTsonDocument {

    /**
     * Root element set by load and written by store; toms(), defs() and props() all expect it to
     * be an object.
     */
    private NElement document;
    private NPath path;
    /**
     * Lazy cache filled by defs() on first call; null until then.
     */
    private Map<String, Val> defs;
    private Map<String, Val> properties;
    /**
     * Set only through setChanged; store does not reset it.
     */
    private boolean changed = false;

    public NPath getPath() {
        return path;
    }

    public boolean isChanged() {
        return changed;
    }

    void setChanged() {
        this.changed = true;
    }

    /**
     * Document-level lookup of a variable name in defs() only, returning null when unknown, which
     * ends the Tom chain. Because defs() is called at lookup time, a define may refer to another
     * define regardless of the order they are written in.
     */
    private Function<String, Val> varsMapper = new Function<String, Val>() {

        @Override
        public Val apply(String s) {
            return defs().get(s);
        }
    };

    /**
     * The path is recorded before writing, so getPath reports the target even if the write throws;
     * any exception is rethrown unchecked with the message from NExceptions.
     */
    public PomTsonDocument store(NPath path) {
        try {
            NTrace.println(NMsg.ofC("save %s", path));
            this.path = path;
            NElementWriter.ofPlainTson().println(document, path);
            return this;
        } catch (Exception e) {
            throw new RuntimeException(NExceptions.getErrorMessage(e), e);
        }
    }

    /**
     * Replaces the tree but does not clear the cached defs or properties maps.
     */
    public PomTsonDocument load(NPath path) {
        this.path = path;
        document = NElementReader.ofTson().read(path);
        return this;
    }

    /**
     * Only direct children that are full objects named "pom" are kept, in document order; each Tom
     * receives this document so its lookups can fall back to the document's defines.
     */
    public List<Tom> toms() {
        return document.asObject().get().children().stream().filter(x -> x.isFullObject("pom"))
                .map(x -> new Tom(this, x.asObject().get()))
                .collect(Collectors.toList());
    }

    /**
     * Merges every top-level "define" object into one insertion-ordered map, accepting `key:
     * value` pairs as well as `key = value` and `key := value` operators. A later define with the
     * same key replaces the earlier value. Values are wrapped with varsMapper so they can
     * reference other defines.
     */
    public Map<String, Val> defs() {
        if (defs == null) {
            Map<String, Val> map = new LinkedHashMap<>();
            document.asObject().get().children().stream().filter(x -> x.isNamedObject("define")).forEach(x -> {
                for (NElement child : x.asObject().get().children()) {
                    if (child.isNamedPair()) {
                        NPairElement p = child.asPair().get();
                        map.put(p.key().asStringValue().get(), Val.of(p.value(), varsMapper));
                    } else if (child.isLeftNamedBinaryOperator(NOperatorSymbol.EQ) || child.isLeftNamedBinaryOperator(NOperatorSymbol.COLON_EQ)) {
                        NBinaryOperatorElement p = child.asBinaryOperator().get();
                        map.put(p.firstOperand().asStringValue().get(), Val.of(p.secondOperand(), varsMapper));
                    }
                }
                x.asObject().get().children().stream().filter(NElement::isNamedPair)
                        .forEach(y -> {
                            map.put(y.asPair().get().key().asStringValue().get(), Val.of(y.asPair().get().value(), varsMapper));
                        });
            });
            this.defs = map;
        }
        return defs;
    }

    /**
     * Same shape as defs() but over "properties" objects; values still resolve names through the
     * defines, not through other properties.
     */
    public Map<String, Val> props() {
        if (properties == null) {
            Map<String, Val> map = new LinkedHashMap<>();
            document.asObject().get().children().stream().filter(x -> x.isNamedObject("properties")).forEach(x -> {
                for (NElement child : x.asObject().get().children()) {
                    if (child.isNamedPair()) {
                        NPairElement p = child.asPair().get();
                        map.put(p.key().asStringValue().get(), Val.of(p.value(), varsMapper));
                    } else if (child.isLeftNamedBinaryOperator(NOperatorSymbol.EQ) || child.isLeftNamedBinaryOperator(NOperatorSymbol.COLON_EQ)) {
                        NBinaryOperatorElement p = child.asBinaryOperator().get();
                        map.put(p.firstOperand().asStringValue().get(), Val.of(p.secondOperand(), varsMapper));
                    }
                }
                x.asObject().get().children().stream().filter(NElement::isNamedPair)
                        .forEach(y -> {
                            map.put(y.asPair().get().key().asStringValue().get(), Val.of(y.asPair().get().value(), varsMapper));
                        });
            });
            this.properties = map;
        }
        return properties;
    }

    /**
     * View over a buildPlugin(...) uplet, where the first string param is the plugin id and
     * configuration/execution pairs carry the content.
     */
    public static class TomBuildPlugin {

        Tom parent;
        NUpletElement element;

        public TomBuildPlugin(Tom parent, NUpletElement element) {
            this.parent = parent;
            this.element = element;
        }

        /**
         * If the uplet has no string param, id() is null and that null is what NId.of receives.
         */
        public BuildPluginInfo toBuildPluginInfo() {
            return new BuildPluginInfo(
                    NId.of(id()),
                    configurations().toArray(new NElement[0]),
                    executions().toArray(new NElement[0])
            );
        }

        /**
         * Array values are flattened and any other value is added as one element, so repeated keys
         * accumulate; buildPlugin("g:a:1", executions: [e1, e2], execution: e3) yields [e1, e2,
         * e3].
         */
        public List<NElement> executions() {
            List<NElement> all = new ArrayList<>();
            for (NElement param : element.params()) {
                if (param.isNamedPair("execution") || param.isNamedPair("executions")) {
                    NElement v=param.asPair().get().value();
                    if(v.isArray()){
                        all.addAll(v.asArray().get().children());
                    }else{
                        all.add(v);
                    }
                }
            }
            return all;
        }

        /**
         * Arrays and objects are both flattened to their children, so configuration: {x: 1, y: 2}
         * contributes the two pairs x and y separately.
         */
        public List<NElement> configurations() {
            List<NElement> all = new ArrayList<>();
            for (NElement param : element.params()) {
                if (param.isNamedPair("configuration") || param.isNamedPair("configurations")) {
                    NElement v=param.asPair().get().value();
                    if(v.isArray()){
                        all.addAll(v.asArray().get().children());
                    }else if(v.isObject()){
                        all.addAll(v.asObject().get().children());
                    }else{
                        all.add(v);
                    }
                }
            }
            // Rewrites exclude shorthand. A string like exclude: "g:a" becomes
            // excludes{exclude{groupId: g, artifactId: a}}, and ["g1:a1", "g2:a2"] becomes one
            // excludes object holding two exclude objects. Arrays with any non-string item, and
            // all other entries, pass through unchanged.
            return all.stream().map(x->{
                if(x.isNamedPair("exclude") || x.isNamedPair("excludes")){
                    NPairElement p = x.asPair().get();
                    NElement v = p.value();
                    if(v.isString()){
                        NId id=NId.of(p.value().asStringValue().get());
                        return NElement.ofObjectBuilder("excludes").add(
                                NElement.ofObject("exclude", NElement.ofPair("groupId",id.groupId()),NElement.ofPair("artifactId",id.artifactId()))
                        ).build();
                    }
                    if(v.isArray() && v.asArray().get().children().stream().allMatch(y -> y.isString())){
                        NObjectElementBuilder excludes = NElement.ofObjectBuilder("excludes");
                        return excludes
                                .addAll(
                                        v.asArray().get().children().stream().map(y -> {
                                            NId id2=NId.of(y.asStringValue().get());
                                            return NElement.ofObject("exclude", NElement.ofPair("groupId",NElement.ofString(id2.groupId())),NElement.ofPair("artifactId",NElement.ofString(id2.artifactId())));
                                        }).collect(Collectors.toList())
                                )
                                .build();
                    }
                }
                return x;
            }).collect(Collectors.toList());
        }

        /**
         * First string param in order, or null when none exists.
         */
        public String id() {
            for (NElement param : element.params()) {
                if (param.isString()) {
                    return param.asStringValue().get();
                }
            }
            return null;
        }
    }

    /**
     * Base view for dependency and dependencies uplets; root() fails if the element is not an
     * uplet.
     */
    public static class TomDependency {

        Tom parent;
        NElement element;

        public TomDependency(Tom parent, NElement element) {
            this.parent = parent;
            this.element = element;
        }

        protected NUpletElement root() {
            return element.asUplet().get();
        }

        /**
         * True when any param is a bare name equal to "ifpresent" or "ifPresent" under
         * NNameFormat.equalsIgnoreFormat; the service then keeps the dependency only if a search
         * finds it.
         */
        public boolean tryImport() {
            NUpletElement r = root();
            for (int i = 0; i < r.params().size(); i++) {
                NElement p = r.params().get(i);
                if(p.isName()){
                    String name = p.asNameValue().get();
                    if(NNameFormat.equalsIgnoreFormat(name,"ifpresent") || NNameFormat.equalsIgnoreFormat(name,"ifPresent")){
                        return true;
                    }
                }
            }
            return false;
        }

    }

    /**
     * A dependencies(listName, pattern, options...) uplet. Param 0 names a variable holding an
     * array, param 1 is a pattern evaluated once per array item, and params from index 2 are
     * options.
     */
    public static class TomDependencyList extends TomDependency {
        /**
         * Checks this uplet's own named options first, then the owning Tom's chain, so an option
         * such as version: ... shadows a define of the same name for this list only.
         */
        private Function<String, Val> varsMapper =s -> {
            Val val = extraVars().get(s);
            if(val!=null){
                return val;
            }
            return parent.varsMapper.apply(s);
        };
        Map<String, Val> extraMap = null;

        public TomDependencyList(Tom parent, NElement element) {
            super(parent, element);
        }

        public String listName() {
            return root().params().get(0).asNameValue().get();
        }

        /**
         * For each item from values(), evaluates the pattern again with the name "value" bound to
         * that item; every other name goes through this list's mapper. With items a and b this
         * gives two StringVals, one built with value=a and one with value=b.
         */
        public StringVal[] valuesConverted() {
            return Arrays.stream(values()).map(
                    x -> {
                        return (StringVal) Val.of(root().params().get(1),
                                f -> {
                                    switch (f) {
                                        case "value": {
                                            return x;
                                        }
                                    }
                                    return varsMapper.apply(f);
                                });
                    }).toArray(StringVal[]::new);
        }

        /**
         * The list name is looked up through the list's mapper, so an option or any define may
         * supply it. The resolved raw element must be an array, and each child becomes a StringVal
         * using the same mapper.
         */
        public StringVal[] values() {
            Val val = varsMapper.apply(listName());
            if(val==null){
                val=extraVars().get(listName());
                throw new IllegalArgumentException("missing var "+listName());
            }
            NArrayElement arr = (NArrayElement) val.raw();
            List<StringVal> vals=new ArrayList<>();
            for (NElement child : arr.children()) {
                vals.add((StringVal) Val.of(child, varsMapper));
            }
            return vals.toArray(new StringVal[0]);
        }

        /**
         * The pattern evaluated with the list mapper alone, with no per-item value binding; dump
         * prints this form.
         */
        public StringVal pattern() {
            return (StringVal) Val.of(root().params().get(1), varsMapper);
        }


        /**
         * Only params from index 2 are checked, so the list name and the pattern never count. A
         * bare tryImport name returns true, and a tryImport pair returns its evaluated boolean.
         * The first matching option decides, even when that option evaluates to false.
         */
        @Override
        public boolean tryImport() {
            NUpletElement r = root();
            for (int i = 2; i < r.params().size(); i++) {
                NElement p = r.params().get(i);
                if(p.isName(s -> NNameFormat.equalsIgnoreFormat(s,"tryImport"))){
                    String name = p.asNameValue().get();
                    if(NNameFormat.equalsIgnoreFormat(name,"tryImport")){
                        return true;
                    }
                }else if(p.isNamedPair(s -> NNameFormat.equalsIgnoreFormat(s,"tryImport"))){
                    return Val.of(p.asPair().get().value(),varsMapper).evalBoolean();
                }
            }
            return false;
        }

        /**
         * Built once from the named pairs at index 2 and above, so a tryImport pair is also listed
         * here. Values use the list mapper, which lets options reference one another or the Tom's
         * variables.
         */
        public Map<String, Val> extraVars() {
            if (extraMap == null) {
                Map<String, Val> extra=new LinkedHashMap<>();
                NUpletElement r = root();
                for (int i = 2; i < r.params().size(); i++) {
                    NElement p = r.params().get(i);
                    if(p.isNamedPair()) {
                        extra.put(p.asPair().get().key().asStringValue().get(),Val.of(p.asPair().get().value(), varsMapper));
                    }
                }
                extraMap = extra;
            }
            return extraMap;
        }
    }

    public static class TomSingleDependency extends TomDependency {
        public TomSingleDependency(Tom parent, NElement element) {
            super(parent, element);
        }

        /**
         * Uses only the first param, evaluated with the Tom's mapper and cast to StringVal;
         * returns null for an empty uplet.
         */
        public StringVal id() {
            return root().params().stream().map(x -> (StringVal) Val.of(x, parent.varsMapper)).findFirst().orElse(null);
        }
    }


    /**
     * One "pom" object: its params (at, id, name, description, parent) identify it, and its
     * children hold define, properties, dependency and buildPlugin entries.
     */
    public static class Tom {

        private PomTsonDocument document;
        private NObjectElement root;
        private Map<String, Val> defs;
        private Map<String, Val> properties;
        /**
         * Lookup order is the reserved names at, id, name and parent, answered from this Tom's
         * params, then this Tom's defines, then the document's defines. A define named "id" is
         * therefore never reached through this mapper, while "description" is not reserved.
         */
        private Function<String, Val> varsMapper = s -> {
            switch (s) {
                case "at":
                    return at();
                case "id":
                    return id();
                case "name":
                    return name();
                case "parent":
                    return parent();
            }
            Val v = defs().get(s);
            if(v!=null){
                return v;
            }
            return document.varsMapper.apply(s);
        };

        public Tom(PomTsonDocument document, NObjectElement root) {
            this.document = document;
            this.root = root;
        }

        public Function<String, Val> getVarsMapper() {
            return varsMapper;
        }

        public PomTsonDocument document() {
            return document;
        }

        /**
         * Same parsing as the document's defs() but limited to this pom's children; values use the
         * Tom mapper, so they can reference the Tom's params and the document's defines.
         */
        public Map<String, Val> defs() {
            if (defs == null) {
                Map<String, Val> map = new LinkedHashMap<>();
                root.children().stream().filter(x -> x.isNamedObject("define")).forEach(x -> {
                    for (NElement child : x.asObject().get().children()) {
                        if (child.isNamedPair()) {
                            NPairElement p = child.asPair().get();
                            map.put(p.key().asStringValue().get(), Val.of(p.value(), varsMapper));
                        } else if (child.isLeftNamedBinaryOperator(NOperatorSymbol.EQ) || child.isLeftNamedBinaryOperator(NOperatorSymbol.COLON_EQ)) {
                            NBinaryOperatorElement p = child.asBinaryOperator().get();
                            map.put(p.firstOperand().asStringValue().get(), Val.of(p.secondOperand(), varsMapper));
                        }
                    }
                    x.asObject().get().children().stream().filter(NElement::isNamedPair)
                            .forEach(y -> {
                                map.put(y.asPair().get().key().asStringValue().get(), Val.of(y.asPair().get().value(), varsMapper));
                            });
                });
                this.defs = map;
            }
            return defs;
        }

        /**
         * The local map is cached, but each call returns a new map. With inherited set, document
         * properties go in first and local ones override equal keys, so callers can add entries
         * without touching either cache.
         */
        public Map<String, Val> props(boolean inherited) {
            if (properties == null) {
                Map<String, Val> map = new LinkedHashMap<>();
                root.children().stream().filter(x -> x.isNamedObject("properties")).forEach(x -> {
                    for (NElement child : x.asObject().get().children()) {
                        if (child.isNamedPair()) {
                            NPairElement p = child.asPair().get();
                            map.put(p.key().asStringValue().get(), Val.of(p.value(), varsMapper));
                        } else if (child.isLeftNamedBinaryOperator(NOperatorSymbol.EQ) || child.isLeftNamedBinaryOperator(NOperatorSymbol.COLON_EQ)) {
                            NBinaryOperatorElement p = child.asBinaryOperator().get();
                            map.put(p.firstOperand().asStringValue().get(), Val.of(p.secondOperand(), varsMapper));
                        }
                    }
                    x.asObject().get().children().stream().filter(NElement::isNamedPair)
                            .forEach(y -> {
                                map.put(y.asPair().get().key().asStringValue().get(), Val.of(y.asPair().get().value(), varsMapper));
                            });
                });
                this.properties = map;
            }
            LinkedHashMap<String, Val> result = new LinkedHashMap<>();
            if(inherited){
                result.putAll(document.props());
            }
            result.putAll(properties);
            return result;
        }

        /**
         * Binds the Tom mapper so param values can refer to variables.
         */
        private StringVal stringVal(NElement e) {
            return new StringVal(e, varsMapper);
        }

        /**
         * First "at" pair among the object's params, or null when absent; id, name, description
         * and parent below follow the same rule.
         */
        public StringVal at() {
            return root.params().get().stream()
                    .filter(x -> x.isNamedPair("at"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        public StringVal id() {
            return root.params().get().stream()
                    .filter(x -> x.isNamedPair("id"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        public StringVal name() {
            return root.params().get().stream()
                    .filter(x -> x.isNamedPair("name"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        public StringVal description() {
            return root.params().get().stream()
                    .filter(x -> x.isNamedPair("description"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        public StringVal parent() {
            return root.params().get().stream()
                    .filter(x -> x.isNamedPair("parent"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        /**
         * Only "buildPlugin" uplets among the children, in child order.
         */
        public TomBuildPlugin[] buildPlugins() {
            return root.children().stream()
                    .filter(x -> x.isNamedUplet("buildPlugin"))
                    .map(x -> new TomBuildPlugin(this, x.asUplet().get()))
                    .filter(x -> x != null).toArray(TomBuildPlugin[]::new);
        }

        /**
         * A "dependency" uplet becomes a single dependency and a "dependencies" uplet a list,
         * keeping child order.
         */
        public TomDependency[] dependencies() {
            return root.children().stream()
                    .filter(x -> x.isNamedUplet("dependency") || x.isNamedUplet("dependencies"))
                    .map(x -> {
                        if (x.isNamedUplet("dependency")) {
                            return new TomSingleDependency(this, x.asUplet().get());
                        }
                        return new TomDependencyList(this, x.asUplet().get());
                    })
                    .filter(x -> x != null).toArray(TomDependency[]::new);
        }
    }
}
