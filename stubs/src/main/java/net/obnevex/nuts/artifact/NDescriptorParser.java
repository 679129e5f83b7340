// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.artifact;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import net.obnevex.nuts.command.NSearch;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NOptional;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a Maven pom into an NDescriptor. The parent pom is looked for at relativePath (../pom.xml by
 * default), then in the local repository (see NSearch); groupId, version, properties and managed
 * dependencies are inherited from it, ${...} are replaced and scope=import boms are read.
 */
public class NDescriptorParser {
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)}");

    public static NDescriptorParser of() {
        return new NDescriptorParser();
    }

    public static NDescriptorParser ofMaven() {
        return of().setDescriptorStyle(NDescriptorStyle.MAVEN);
    }

    /** Only MAVEN exists in this stand-in: nothing to change. */
    public NDescriptorParser setDescriptorStyle(NDescriptorStyle style) {
        return this;
    }

    /** The descriptor, or an empty result when the file is missing or is not a pom. */
    public NOptional<NDescriptor> parse(NPath path) {
        NDescriptor d = path == null ? null : parse(Paths.get(path.toString()), 0);
        return d == null ? NOptional.ofNamedEmpty("maven descriptor " + path) : NOptional.of(d);
    }

    static NDescriptor parse(Path file, int depth) {
        Element root;
        try {
            if (depth > 20 || !Files.isRegularFile(file)) {
                return null;
            }
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            root = b.parse(file.toFile()).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
        if (!root.getTagName().equals("project")) {
            return null;
        }
        Element pe = child(root, "parent");
        NDescriptor parent = null;
        Map<String, String> props = new LinkedHashMap<>();
        Map<String, NDependency> managed = new LinkedHashMap<>();
        String g = text(root, "groupId");
        String v = text(root, "version");
        if (pe != null) {
            NId pid = new NId(text(pe, "groupId"), text(pe, "artifactId"), text(pe, "version"), null);
            String rel = text(pe, "relativePath");
            Path local = file.toAbsolutePath().getParent().resolve(rel == null ? "../pom.xml" : rel);
            parent = parse(Files.isDirectory(local) ? local.resolve("pom.xml") : local, depth + 1);
            if (parent == null || !parent.id.equalsShortId(pid)) {
                parent = parse(NSearch.repositoryFile(pid, "pom"), depth + 1);
            }
            if (parent != null) {
                props.putAll(parent.properties);
                managed.putAll(parent.managed);
            }
            g = g == null ? pid.getGroupId() : g;
            v = v == null ? pid.getVersion().toString() : v;
            props.put("project.parent.groupId", pid.getGroupId());
            props.put("project.parent.version", pid.getVersion().toString());
        }
        for (Element e : children(child(root, "properties"))) {
            props.put(e.getTagName(), e.getTextContent().trim());
        }
        props.put("project.groupId", g);
        props.put("project.artifactId", text(root, "artifactId"));
        props.put("project.version", v);
        for (Element e : children(child(child(root, "dependencyManagement"), "dependencies"))) {
            NDependency d = dependency(e, props, null);
            NDescriptor bom = d.getScope().equals("import") ? parse(NSearch.repositoryFile(d.toId(), "pom"), depth + 1) : null;
            if (bom != null) {
                bom.managed.forEach(managed::putIfAbsent);
            } else {
                managed.put(d.getShortName(), d);
            }
        }
        List<NDependency> deps = new ArrayList<>();
        for (Element e : children(child(root, "dependencies"))) {
            deps.add(dependency(e, props, managed));
        }
        List<String> platform = new ArrayList<>();
        for (String k : new String[]{"maven.compiler.release", "maven.compiler.target", "maven.compiler.source"}) {
            if (props.containsKey(k) && platform.isEmpty()) {
                platform.add("java#" + eval(props.get(k), props));
            }
        }
        String packaging = text(root, "packaging");
        return new NDescriptor(new NId(eval(g, props), eval(text(root, "artifactId"), props), eval(v, props), null),
                packaging == null ? "jar" : eval(packaging, props), deps, props, managed, new NEnvCondition(platform), parent);
    }

    /** A dependency element; missing version, scope and exclusions come from the managed one. */
    private static NDependency dependency(Element e, Map<String, String> props, Map<String, NDependency> managed) {
        NId id = new NId(eval(text(e, "groupId"), props), eval(text(e, "artifactId"), props), eval(text(e, "version"), props), eval(text(e, "classifier"), props));
        NDependency m = managed == null ? null : managed.get(id.getShortName());
        String scope = eval(text(e, "scope"), props);
        List<String> exclusions = new ArrayList<>();
        for (Element x : children(child(e, "exclusions"))) {
            exclusions.add(eval(text(x, "groupId"), props) + ":" + eval(text(x, "artifactId"), props));
        }
        if (m != null) {
            id = id.getVersion().isBlank() ? new NId(id.getGroupId(), id.getArtifactId(), m.getVersion().toString(), id.getClassifier()) : id;
            scope = scope == null ? m.getScope() : scope;
            exclusions.addAll(m.getExclusions());
        }
        return new NDependency(id, scope, "true".equals(eval(text(e, "optional"), props)), exclusions);
    }

    /** Replaces ${name} by the property, the system property, or leaves it. */
    static String eval(String s, Map<String, String> props) {
        for (int i = 0; s != null && i < 10 && s.contains("${"); i++) {
            String r = VAR.matcher(s).replaceAll(m -> Matcher.quoteReplacement(props.getOrDefault(m.group(1), System.getProperty(m.group(1), m.group()))));
            if (r.equals(s)) {
                break;
            }
            s = r;
        }
        return s;
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static List<Element> children(Element e) {
        List<Element> r = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                r.add((Element) n);
            }
        }
        return r;
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }
}
