/*
 * parses a pom.xml into a DOM tree, reads its id, dependencies and properties, and edits it in
 * place before writing it back. Reads go through eval, which replaces ${...} with properties
 * gathered from this pom and, through parentDocument, from a parent pom found on disk, loaded once
 * and cached. Every setter edits the tree, lays the whole document out again and sets changed,
 * which store clears after writing. PomXmlRewriterAction uses the package-private document, root
 * and setChanged to edit version elements directly.
 */
package net.obnevex.nops.module.maven.util.maven;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.obnevex.nuts.artifact.NDependency;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBooleanRef;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NStringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import static net.obnevex.nops.module.maven.util.maven.PomXmlUtils.XML_HELPER;

/**
 * a pom.xml as a DOM tree: stored as loaded (its layout kept) except for what is edited.
 * The parent pom (relativePath, ../pom.xml by default) gives inherited ids, properties and managed versions.
 */
public class PomXmlDocument {
    /**
     * one ${name} reference, with the name captured without the braces.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)}");
    Document document;
    /**
     * absolute path of the loaded file; it stays null after a bare loadString, and then no parent
     * is looked up.
     */
    private NPath path;
    private boolean changed;
    private PomXmlDocument parent;
    /**
     * true once parentDocument has looked, so a missing or mismatched parent is not searched for
     * again; both fields are reset on each load.
     */
    private boolean parentLoaded;

    /**
     * path is set first so a parse error names the file, and so the parent can later be found next
     * to it.
     */
    public PomXmlDocument load(NPath path) {
        this.path = path.toAbsolute();
        loadString(path.readString());
        return this;
    }

    public PomXmlDocument loadString(String xml) {
        try {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones,
            // which end up in the exception below.
            b.setErrorHandler(new DefaultHandler());
            document = b.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new NIllegalArgumentException(NMsg.ofC("invalid pom.xml %s : %s", path, e.getMessage()));
        }
        changed = false;
        parent = null;
        parentLoaded = false;
        return this;
    }

    public PomXmlDocument store(NPath path) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // the transformer's own declaration is left out and a fixed UTF-8 one is written
            // instead, with a final newline; the text nodes of the tree, indentation included, are
            // written as they stand.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(document), new StreamResult(w));
            path.mkParentDirs().writeString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + w + "\n");
        } catch (Exception e) {
            throw new IllegalStateException("unable to write " + path, e);
        }
        changed = false;
        return this;
    }

    public boolean isChanged() {
        return changed;
    }

    void setChanged() {
        changed = true;
    }

    Element root() {
        return document.getDocumentElement();
    }

    public PomXmlDocumentId getId() {
        // groupId and version fall back to the parent element's values when the pom has none of
        // its own; see properties.
        return new PomXmlDocumentId(eval("${project.groupId}"), eval("${project.artifactId}"), eval("${project.version}"));
    }

    /**
     * @return the dependencies as written (${...} kept, version missing when managed)
     */
    public List<PomXmlDocumentId> getDependencies() {
        List<PomXmlDocumentId> all = new ArrayList<>();
        // only the project's own dependencies, not those under dependencyManagement; each value is
        // trimmed, and null when missing or blank.
        for (Element d : XML_HELPER.getChildrenByPath(root(), "dependencies", "dependency")) {
            all.add(new PomXmlDocumentId(text(d, "groupId"), text(d, "artifactId"), text(d, "version")));
        }
        return all;
    }

    /**
     * @return the id, its ${...} replaced and its missing version taken from the dependencyManagement of this pom or of its parents
     */
    public NId toEffectiveId(NId id) {
        String g = eval(id.getGroupId());
        String a = eval(id.getArtifactId());
        String v = id.getVersion().toString();
        // walks this pom, then its parents, while no version is known; an id without a version
        // must give "" here for the search to start. Within one pom the first matching entry wins:
        // org.x:lib with no version, managed by a parent as ${lib.version}, takes that text and is
        // evaluated at the end.
        for (PomXmlDocument d = this; v.isEmpty() && d != null; d = d.parentDocument()) {
            for (Element e : XML_HELPER.getChildrenByPath(d.root(), "dependencyManagement", "dependencies", "dependency")) {
                // the managed entries of parents are evaluated with this pom's properties, which
                // include the parents' ones.
                if (v.isEmpty() && g.equals(eval(text(e, "groupId"))) && a.equals(eval(text(e, "artifactId"))) && text(e, "version") != null) {
                    v = text(e, "version");
                }
            }
        }
        return new PomXmlDocumentId(g, a, eval(v)).toId();
    }

    /**
     * lays out every dependency list again
     */
    public PomXmlDocument formatDependencies() {
        // project dependencies are formatted at depth 1 and those under dependencyManagement at
        // depth 2, as deep as each list sits below project.
        for (Element e : XML_HELPER.getChildrenByName(root(), "dependencies")) {
            XML_HELPER.formatElement(e, document, 1);
        }
        for (Element e : XML_HELPER.getChildrenByPath(root(), "dependencyManagement", "dependencies")) {
            XML_HELPER.formatElement(e, document, 2);
        }
        changed = true;
        return this;
    }

    public PomXmlDocument setParent(NId parent) {
        // with null only the layout runs, which still marks the document changed.
        if (parent != null) {
            setId(ensure(root(), "parent"), parent);
        }
        return layout();
    }

    public PomXmlDocument setId(NId id) {
        setId(root(), id);
        return layout();
    }

    public PomXmlDocument setName(String name) {
        set(root(), "name", name);
        return layout();
    }

    public PomXmlDocument setDescription(String description) {
        set(root(), "description", description);
        return layout();
    }

    public PomXmlDocument setProperty(String name, String value) {
        set(ensure(root(), "properties"), name, value);
        return layout();
    }

    public PomXmlDocument addDependency(NDependency dependency) {
        // the new dependency element goes under dependencies, which is made when missing.
        Element e = XML_HELPER.addChildByName(ensure(root(), "dependencies"), "dependency", document, 1);
        // after the coordinates, compile scope and a non-optional flag are passed as null, as they
        // are the Maven defaults.
        setId(e, dependency.toId());
        set(e, "classifier", dependency.toId().getClassifier());
        set(e, "scope", "compile".equals(dependency.getScope()) ? null : dependency.getScope());
        set(e, "optional", dependency.isOptional() ? "true" : null);
        return layout();
    }

    public PomXmlDocument addBuildPlugin(BuildPluginInfo info) {
        Element plugins = ensure(ensure(root(), "build"), "plugins");
        PomXmlBuildPlugin p = new PomXmlBuildPlugin(this, XML_HELPER.addChildByName(plugins, "plugin", document, 2));
        // the coordinates sit at depth 3 below project: build, plugins, plugin.
        p.setGroupId(info.getId().getGroupId(), 3);
        p.setArtifactId(info.getId().getArtifactId(), 3);
        p.setVersion(info.getId().getVersion().toString(), 3);
        for (NElement c : info.getConfigurations()) {
            p.addConfiguration(c);
        }
        for (NElement e : info.getExecutions()) {
            p.addExecution(e);
        }
        return layout();
    }

    /**
     * @return the text with each ${name} replaced by a property of this pom or of its parents, or by project.groupId, project.artifactId, project.version, project.parent.*
     */
    String eval(String s) {
        // the property map, parents included, is rebuilt on each call.
        Map<String, String> p = properties();
        // at most ten passes, so nested references resolve and a cycle such as a=${a} stops; a
        // name with no property stays as written, and quoteReplacement keeps $ and \ in values
        // literal. Example: with a=${b} and b=1.0, "${a}" becomes "${b}", then "1.0".
        for (int i = 0; s != null && i < 10 && s.contains("${"); i++) {
            s = VAR.matcher(s).replaceAll(m -> Matcher.quoteReplacement(p.getOrDefault(m.group(1), m.group())));
        }
        return s;
    }

    static String text(Element e, String name) {
        return NStringUtils.trimToNull(XML_HELPER.getChildTextByName(e, name));
    }

    private Map<String, String> properties() {
        // the parent's map comes first so this pom's entries replace same-named ones, the parent's
        // project.* entries included.
        Map<String, String> m = new HashMap<>();
        PomXmlDocument pd = parentDocument();
        if (pd != null) {
            m.putAll(pd.properties());
        }
        for (Element ps : XML_HELPER.getChildrenByName(root(), "properties")) {
            for (Element e : XML_HELPER.getChildrenElements(ps)) {
                m.put(e.getTagName(), e.getTextContent().trim());
            }
        }
        Element pe = XML_HELPER.getChildByName(root(), "parent");
        if (pe != null) {
            m.put("project.parent.groupId", text(pe, "groupId"));
            m.put("project.parent.version", text(pe, "version"));
        }
        // a pom without its own groupId or version takes the one from its parent element, or ""
        // when that is missing too; artifactId is never inherited.
        m.put("project.groupId", Objects.requireNonNullElse(text(root(), "groupId"), m.getOrDefault("project.parent.groupId", "")));
        m.put("project.artifactId", Objects.requireNonNullElse(text(root(), "artifactId"), ""));
        m.put("project.version", Objects.requireNonNullElse(text(root(), "version"), m.getOrDefault("project.parent.version", "")));
        return m;
    }

    private PomXmlDocument parentDocument() {
        Element pe = XML_HELPER.getChildByName(root(), "parent");
        if (!parentLoaded && pe != null && path != null) {
            parentLoaded = true;
            String rel = text(pe, "relativePath");
            // relativePath is resolved from this pom's folder, ../pom.xml when absent; a folder
            // stands for the pom.xml inside it.
            NPath f = path.getParent().resolve(rel == null ? "../pom.xml" : rel);
            f = f.isDirectory() ? f.resolve("pom.xml") : f;
            if (f.isRegularFile()) {
                PomXmlDocument d = new PomXmlDocument().load(f);
                // the file counts as the parent only if its artifactId is the one the parent
                // element names; otherwise null is cached.
                parent = Objects.equals(text(pe, "artifactId"), text(d.root(), "artifactId")) ? d : null;
            }
        }
        return parent;
    }

    private void setId(Element e, NId id) {
        set(e, "groupId", id.getGroupId());
        set(e, "artifactId", id.getArtifactId());
        set(e, "version", id.getVersion().toString());
    }

    private void set(Element e, String name, String value) {
        // blank values are turned into null before they are set.
        XML_HELPER.setChildTextByName(e, name, NStringUtils.trimToNull(value), document, true, NBooleanRef.ofFalse(), 0);
    }

    private Element ensure(Element e, String name) {
        return XML_HELPER.ensureElementChild(e, name, document, NBooleanRef.ofFalse(), 1);
    }

    private PomXmlDocument layout() {
        // lays the whole document out again from the root and marks it changed; every setter ends
        // here.
        XML_HELPER.formatElement(root(), document, 0);
        changed = true;
        return this;
    }
}
