/*
 * Reads a TSON description of Maven-style poms and exposes it as lazily built views whose values
 * resolve variables through a chain of scopes. load parses the file into one root object, and
 * toms() wraps every child object named pom as a Tom. Each Tom builds its plugin and dependency
 * views from its own children on demand. Variable lookup runs from the narrowest scope outward: a
 * dependency list's extra parameters, then the Tom's reserved keys and defines, then the
 * document-level defines. The define and properties maps at both levels are built once on first
 * access and then cached, so load must run before any accessor and before toms().
 */
package net.obnevex.nops.util.maven;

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
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementFormat;
import net.obnevex.nuts.elem.NElementParser;
import net.obnevex.nuts.elem.NElementType;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NOperatorElement;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.elem.NUpletElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NTrace;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NExceptions;
import net.obnevex.nuts.util.NNameFormat;

public class PomTsonDocument {

    /**
     * Root element set by load. Every accessor calls asObject().get() on it, so it must be an
     * object and must be loaded first.
     */
    private NElement document;
    private NPath path;
    /**
     * Lazy caches filled by defs() and props(). They stay null until the first call, and load does
     * not clear them, so a second load keeps maps built from the earlier content.
     */
    private Map<String, Val> defs;
    private Map<String, Val> properties;
    /**
     * Set only through setChanged; nothing here resets it, including load and store.
     */
    private boolean changed = false;
    public PomTsonDocument() {
    }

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
     * Document-level resolver passed to every Val built at this level. It is also the last scope a
     * Tom's resolver falls back to, and a name missing from the top-level defines yields null.
     */
    private Function<String, Val> varsMapper = new Function<String, Val>() {
        @Override
        public Val apply(String s) {

            return defs().get(s);
        }
    };

    /**
     * Records the path, then writes the current document as plain TSON to that path. Any
     * failure is rethrown unchecked, with the message taken from NExceptions.getErrorMessage.
     */
    public PomTsonDocument store(NPath path) {
        try {
            NTrace.println(NMsg.ofC("save %s", path));
            this.path = path;
            NElementFormat.ofPlainTson(document).println(path);
            return this;
        } catch (Exception ex) {
            throw new RuntimeException(NExceptions.getErrorMessage(ex), ex);
        }
    }

    public PomTsonDocument load(NPath path) {
        this.path = path;
        // Replaces the root wholesale; the cached defs and properties maps are left as they were.
        this.document = NElementParser.ofTson().parse(path);
        return this;
    }

    public List<Tom> toms() {
        // Only children that are named parametrized objects called pom count. Each Tom keeps a
        // back reference to this document so its lookups can reach the top-level defines. Each
        // call builds new Tom wrappers, so their caches are not shared between calls.
        return document.asObject().get().children().stream().filter(x -> x.isNamedParametrizedObject("pom"))
                .map(x -> new Tom(this, x.asObject().get()))
                .collect(Collectors.toList());
    }

    /**
     * Collects the entries of every top-level define object in document order, and a later entry
     * with the same key replaces an earlier one, even across several define blocks. Both name:
     * value pairs and name = value or name := value operators define a variable; for example
     * define{a: 1, b = 2} gives keys a then b.
     */
    public Map<String, Val> defs() {
        if (defs == null) {
            Map<String, Val> map = new LinkedHashMap<>();
            document.asObject().get()
                    .children().stream().filter(x -> x.isNamedObject("define"))
                    .forEach(x -> {
                        for (NElement child : x.asObject().get().children()) {
                            if (child.isNamedPair()) {
                                NPairElement pair = child.asPair().get();
                                map.put(pair.key().asStringValue().get(), Val.of(pair.value(), varsMapper));
                            } else if (child.isLeftNamedBinaryOperator(NElementType.OP_EQ) || child.isLeftNamedBinaryOperator(NElementType.OP_COLON_EQ)) {
                                NOperatorElement op = child.asOperator().get();
                                map.put(op.first().get().asStringValue().get(),
                                        Val.of(op.second().get(), varsMapper)
                                );
                            }
                        }
                        // Named pairs are put again here only when absent, so the keys, their
                        // order and their last-wins values set by the loop above stand.
                        x.asObject().get()
                                .children().stream().filter(y -> y.isNamedPair())
                                .forEach(
                                        y -> map.putIfAbsent(
                                                y.asPair().get().key().asStringValue().get(),
                                                Val.of(y.asPair().get().value(), varsMapper)
                                        )
                                );
                    });
            this.defs = map;
        }
        return defs;
    }

    /**
     * Gathers top-level properties objects with the same rules as defs(). Their values resolve
     * against the document-level defines, not against other properties.
     */
    public Map<String, Val> props() {
        if (properties == null) {
            Map<String, Val> map = new LinkedHashMap<>();
            document.asObject().get()
                    .children().stream().filter(x -> x.isNamedObject("properties"))
                    .forEach(x -> {
                        for (NElement child : x.asObject().get().children()) {
                            if (child.isNamedPair()) {
                                NPairElement pair = child.asPair().get();
                                map.put(pair.key().asStringValue().get(), Val.of(pair.value(), varsMapper));
                            } else if (child.isLeftNamedBinaryOperator(NElementType.OP_EQ) || child.isLeftNamedBinaryOperator(NElementType.OP_COLON_EQ)) {
                                NOperatorElement op = child.asOperator().get();
                                map.put(op.first().get().asStringValue().get(),
                                        Val.of(op.second().get(), varsMapper)
                                );
                            }
                        }
                        x.asObject().get()
                                .children().stream().filter(y -> y.isNamedPair())
                                .forEach(
                                        y -> map.putIfAbsent(
                                                y.asPair().get().key().asStringValue().get(),
                                                Val.of(y.asPair().get().value(), varsMapper)
                                        )
                                );
                    });
            this.properties = map;
        }
        return properties;
    }

    /**
     * View of one buildPlugin uplet inside a pom: the first string parameter is the plugin id, and
     * named pairs carry the configuration and executions.
     */
    public static class TomBuildPlugin {

        Tom parent;
        NUpletElement element;

        public TomBuildPlugin(Tom parent, NUpletElement element) {
            this.parent = parent;
            this.element = element;
        }

        /**
         * Both arrays keep the order produced by the list methods below.
         */
        public BuildPluginInfo toBuildPluginInfo() {
            return new BuildPluginInfo(
                    NId.of(id()),
                    configurations().toArray(new NElement[0]),
                    executions().toArray(new NElement[0])
            );
        }

        /**
         * Collects from every execution or executions pair. An array value contributes its items
         * and any other value is added as one element, so executions: [e1, e2] followed by
         * execution: e3 gives [e1, e2, e3].
         */
        public List<NElement> executions() {
            List<NElement> all = new ArrayList<>();
            for (NElement param : element.params()) {
                if (param.isNamedPair("execution") || param.isNamedPair("executions")) {
                    NElement value = param.asPair().get().value();
                    if (value.isArray()) {
                        all.addAll(value.asArray().get().children());
                    } else {
                        all.add(value);
                    }
                }
            }
            return all;
        }

        /**
         * Works like executions(), but an object value is also flattened into its children, so
         * configuration{a: 1, b: 2} contributes the pairs a and b as separate elements.
         */
        public List<NElement> configurations() {
            List<NElement> all = new ArrayList<>();
            for (NElement param : element.params()) {
                if (param.isNamedPair("configuration") || param.isNamedPair("configurations")) {
                    NElement value = param.asPair().get().value();
                    if (value.isArray()) {
                        all.addAll(value.asArray().get().children());
                    } else if (value.isObject()) {
                        all.addAll(value.asObject().get().children());
                    } else {
                        all.add(value);
                    }
                }
            }
            // Rewrites shorthand exclude or excludes entries into the nested object form; every
            // other element passes through unchanged.
            return all.stream().map(x -> {
                        if (x.isNamedPair("exclude") || x.isNamedPair("excludes")) {
                            NPairElement p = x.asPair().get();
                            NElement v = p.value();
                            // A single string id becomes an excludes object holding one exclude;
                            // for example "org.foo:bar" yields groupId org.foo and artifactId bar.
                            if (v.isString()) {
                                NId id = NId.of(p.value().asStringValue().get());
                                return NElement.ofObjectBuilder("excludes").add(
                                        NElement.ofObject("exclude",
                                                NElement.ofPair("groupId", id.getGroupId()),
                                                NElement.ofPair("artifactId", id.getArtifactId())
                                        )
                                ).build();
                            } else if (v.isArray() && v.asArray().get().children().stream().allMatch(y -> y.isString())) {
                                // An array made only of strings yields one exclude per entry, in
                                // array order. Mixed arrays and other shapes are returned as
                                // written.
                                NObjectElementBuilder excludes = NElement.ofObjectBuilder("excludes");
                                return excludes.addAll(v.asArray().get().children().stream().map(
                                                y -> {
                                                    NId id2 = NId.of(y.asStringValue().get());
                                                    return NElement.ofObject("exclude",
                                                            NElement.ofPair("groupId", NElement.ofString(id2.getGroupId())),
                                                            NElement.ofPair("artifactId", NElement.ofString(id2.getArtifactId()))
                                                    );
                                                }
                                        ).collect(Collectors.toList()))
                                        .build();
                            }
                            return x;
                        }
                        return x;
                    }
            ).collect(Collectors.toList());
        }

        /**
         * Scans the parameters in order and returns the first string, or null when no parameter is
         * a string.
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
     * Base view of a dependency or dependencies uplet. root() assumes the element is an uplet and
     * fails otherwise.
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
         * Returns true when any bare name parameter matches ifPresent, ignoring name format; pairs
         * and strings are not examined.
         */
        public boolean tryImport() {
            //TODO find out how to process ifPresent!
            NUpletElement uplet = root();
            for (int i = 0; i < uplet.params().size(); i++) {
                NElement param = uplet.params().get(i);
                if (param.isName()) {
                    String name = param.asNameValue().get();
                    if (NNameFormat.equalsIgnoreFormat(name, "ifpresent")) {
                        if (NNameFormat.equalsIgnoreFormat(name, "ifPresent")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

    }

    /**
     * View of a dependencies uplet. The first parameter names a list variable, the second is a
     * pattern, and any further named pairs are extra variables local to this entry.
     */
    public static class TomDependencyList extends TomDependency {

        /**
         * Extra variables win over the enclosing Tom's scope, so an entry can shadow a define of
         * the same name.
         */
        private Function<String, Val> varsMapper = s -> {
            Val found = extraVars().get(s);
            if (found != null) {
                return found;
            }
            return parent.varsMapper.apply(s);
        };
        /**
         * Cache for extraVars(), built on its first call.
         */
        Map<String, Val> extraMap = null;

        public TomDependencyList(Tom parent, NElement element) {
            super(parent, element);
        }

        /**
         * Parameter 0 must be a bare name; it is the variable that values() looks up.
         */
        public String listName() {
            return root().params().get(0).asNameValue().get();
        }

        /**
         * For each list item, evaluates the pattern at parameter 1 with the name value bound to
         * that item and every other name resolved through this entry's scope. A list of three
         * strings gives three StringVals, one per item, in list order.
         */
        public StringVal[] valuesConverted() {
            return Arrays
                    .stream(values())
                    .map(x -> {
                        StringVal pat2 = (StringVal) Val.of(root().params().get(1), f -> {
                            switch (f) {
                                case "value": {
                                    return x;
                                }
                                default: {
                                    return varsMapper.apply(f);
                                }
                            }
                        });
                        return pat2;
                    }).toArray(StringVal[]::new);
        }

        /**
         * Resolves the list variable through the scope chain and throws IllegalArgumentException
         * when it is not found. The resolved value must wrap an array element whose items evaluate
         * to StringVal, or the casts fail.
         */
        public StringVal[] values() {
            Val val = varsMapper.apply(listName());
            if (val == null) {
                val = extraVars().get(listName());
                throw new IllegalArgumentException("missing var " + listName());
            }
            NArrayElement arr = (NArrayElement) val.raw();
            List<StringVal> vals = new ArrayList<>();
            for (NElement child : arr.children()) {
                vals.add((StringVal) Val.of(child, varsMapper));
            }
            return vals.toArray(new StringVal[0]);
        }

        /**
         * Evaluates the pattern without binding value, unlike valuesConverted().
         */
        public StringVal pattern() {
            return (StringVal) Val.of(root().params().get(1), varsMapper);
        }

        /**
         * Only parameters from index 2 onward are examined, because 0 and 1 are the list name and
         * the pattern. A bare tryImport name returns true, a tryImport pair returns its value
         * evaluated as a boolean, and the first match decides.
         */
        @Override
        public boolean tryImport() {
            NUpletElement uplet = root();
            for (int i = 2; i < uplet.params().size(); i++) {
                NElement param = uplet.params().get(i);
                if (param.isName(s -> NNameFormat.equalsIgnoreFormat(s, "tryImport"))) {
                    String name = param.asNameValue().get();
                    if (NNameFormat.equalsIgnoreFormat(name, "tryImport")) {
                        return true;
                    }
                } else if (param.isNamedPair(s -> NNameFormat.equalsIgnoreFormat(s, "tryImport"))) {
                    return Val.of(param.asPair().get().value(), varsMapper).evalBoolean();
                }
            }
            return false;
        }

        /**
         * Gathers named pairs from index 2 onward, keyed by their key string, with later
         * duplicates replacing earlier ones. Values resolve through this entry's own resolver.
         */
        public Map<String, Val> extraVars() {
            if (extraMap == null) {
                Map<String, Val> map = new LinkedHashMap<>();
                NUpletElement uplet = root();
                for (int i = 2; i < uplet.params().size(); i++) {
                    NElement param = uplet.params().get(i);
                    if (param.isNamedPair()) {
                        map.put(param.asPair().get().key().asStringValue().get(),
                                Val.of(param.asPair().get().value(), varsMapper));
                    }
                }
                extraMap = map;
            }
            return extraMap;
        }

    }

    /**
     * Single dependency uplet whose first parameter is the dependency id.
     */
    public static class TomSingleDependency extends TomDependency {

        public TomSingleDependency(Tom parent, NElement element) {
            super(parent, element);
        }

        /**
         * Evaluates only the first parameter against the Tom's scope, and returns null when the
         * uplet has no parameters. The cast requires that parameter to yield a StringVal.
         */
        public StringVal id() {
            return root().params().stream().map(x -> (StringVal) Val.of(x, parent.varsMapper))
                    .findFirst().orElse(null);
        }

    }

    /**
     * One pom object with its own define and properties blocks and header parameters such as at,
     * id, name, description and parent.
     */
    public static class Tom {

        private PomTsonDocument document;
        private NObjectElement root;
        private Map<String, Val> defs;
        private Map<String, Val> properties;

        /**
         * The reserved keys at, id, name and parent are answered by the header accessor of the same
         * name before any define is consulted. Other names go to this pom's defs, then to the
         * document resolver.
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
            Val value = defs().get(s);
            if (value != null) {
                return value;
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
         * Same gathering rules as the document's defs(), limited to define objects directly inside
         * this pom.
         */
        public Map<String, Val> defs() {
            if (defs == null) {
                Map<String, Val> map = new LinkedHashMap<>();
                root
                        .children().stream().filter(x -> x.isNamedObject("define"))
                        .forEach(x -> {
                            for (NElement child : x.asObject().get().children()) {
                                if (child.isNamedPair()) {
                                    NPairElement pair = child.asPair().get();
                                    map.put(pair.key().asStringValue().get(), Val.of(pair.value(), varsMapper));
                                } else if (child.isLeftNamedBinaryOperator(NElementType.OP_EQ) || child.isLeftNamedBinaryOperator(NElementType.OP_COLON_EQ)) {
                                    NOperatorElement op = child.asOperator().get();
                                    map.put(op.first().get().asStringValue().get(),
                                            Val.of(op.second().get(), varsMapper)
                                    );
                                }
                            }
                            x.asObject().get()
                                    .children().stream().filter(y -> y.isNamedPair())
                                    .forEach(
                                            y -> map.putIfAbsent(
                                                    y.asPair().get().key().asStringValue().get(),
                                                    Val.of(y.asPair().get().value(), varsMapper)
                                            )
                                    );
                        });
                this.defs = map;
            }
            return defs;
        }

        /**
         * This pom's own properties are cached, but the returned map is new on every call, so
         * editing it leaves the cache untouched. With inherited true, the document properties go
         * in first and this pom's entries overwrite them, so a document version of 1 and a pom
         * version of 2 give 2.
         */
        public Map<String, Val> props(boolean inherited){
            if (properties == null) {
                Map<String, Val> map = new LinkedHashMap<>();
                root
                        .children().stream().filter(x -> x.isNamedObject("properties"))
                        .forEach(x -> {
                            for (NElement child : x.asObject().get().children()) {
                                if (child.isNamedPair()) {
                                    NPairElement pair = child.asPair().get();
                                    map.put(pair.key().asStringValue().get(), Val.of(pair.value(), varsMapper));
                                } else if (child.isLeftNamedBinaryOperator(NElementType.OP_EQ) || child.isLeftNamedBinaryOperator(NElementType.OP_COLON_EQ)) {
                                    NOperatorElement op = child.asOperator().get();
                                    map.put(op.first().get().asStringValue().get(),
                                            Val.of(op.second().get(), varsMapper)
                                    );
                                }
                            }
                            x.asObject().get()
                                    .children().stream().filter(y -> y.isNamedPair())
                                    .forEach(
                                            y -> map.putIfAbsent(
                                                    y.asPair().get().key().asStringValue().get(),
                                                    Val.of(y.asPair().get().value(), varsMapper)
                                            )
                                    );
                        });
                this.properties = map;
            }
            Map<String, Val> result = new LinkedHashMap<>();
            if(inherited){
                result.putAll(document.props());
            }
            result.putAll(properties);
            return result;
        }

        /**
         * Wraps a raw element with this pom's resolver, so any variable in it resolves in this
         * pom's scope.
         */
        private StringVal stringVal(NElement e) {
            return new StringVal(e, varsMapper);
        }

        /**
         * This and the header accessors below read only the pom's parameters, not its children.
         * Each returns the first matching pair's value, or null when none matches.
         */
        public StringVal at() {
            return root.params().get().stream().filter(x -> x.isNamedPair("at"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        public StringVal id() {
            return root.params().get().stream().filter(x -> x.isNamedPair("id"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        public StringVal name() {
            return root.params().get().stream().filter(x -> x.isNamedPair("name"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        public StringVal description() {
            return root.params().get().stream().filter(x -> x.isNamedPair("description"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        public StringVal parent() {
            return root.params().get().stream().filter(x -> x.isNamedPair("parent"))
                    .map(x -> stringVal(x.asPair().get().value()))
                    .findFirst().orElse(null);
        }

        /**
         * Builds one TomBuildPlugin per buildPlugin uplet among the children, in document order.
         */
        public TomBuildPlugin[] buildPlugins() {
            return root.children().stream().filter(x -> x.isNamedUplet("buildPlugin"))
                    .map(x -> new TomBuildPlugin(this, x.asUplet().get()))
                    .filter(x -> x != null)
                    .toArray(TomBuildPlugin[]::new);
        }

        /**
         * dependency uplets become TomSingleDependency and dependencies uplets become
         * TomDependencyList, keeping their relative order in the document.
         */
        public TomDependency[] dependencies() {
            return root.children().stream().filter(x -> x.isNamedUplet("dependency") || x.isNamedUplet("dependencies"))
                    .map(x -> {
                        if (x.isNamedUplet("dependency")) {
                            return new TomSingleDependency(this, x.asUplet().get());
                        } else {
                            return new TomDependencyList(this, x.asUplet().get());
                        }
                    })
                    .filter(x -> x != null)
                    .toArray(TomDependency[]::new);
        }

    }

}
