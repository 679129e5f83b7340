/*
 * gathers version changes as VersionUpdateAction entries and writes them in one go.
 * updateProjectVersion records the new version of a project, then searches every other known pom
 * for a parent, dependency, managed dependency or property that points at that project, records a
 * change there and a new version for that pom. commitChanges drops redundant entries, applies the
 * rest to the cached documents and prints each one. It stores the changed poms unless the session
 * is dry, then clears the actions and the cache. Documents are loaded lazily and shared by all
 * actions of one round.
 */
package net.obnevex.nops.module.maven.util.maven;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.nops.model.NProject;
import net.obnevex.nops.module.maven.util.VersionUpdateAction;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import static net.obnevex.nops.module.maven.util.maven.PomXmlUtils.XML_HELPER;

/**
 * collects the version changes of projects and of the references to them in the other projects' pom.xml,
 * then writes them all at once (nothing when the session is dry)
 */
public class PomXmlRewriterAction {
    /**
     * the whole version text must be a single ${name}, checked with matches, to count as a
     * property.
     */
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");
    /**
     * maps each project folder to its pom, null until first read; insertion order follows the
     * project list, and so does the order of storing.
     */
    private final Map<NPath, PomXmlDocument> docs = new LinkedHashMap<>();
    private final List<VersionUpdateAction> actions = new ArrayList<>();

    public enum VersionUpdateActionMode {
        /**
         * the version of a project being updated
         */
        PROJECT,
        /**
         * the version of a project that uses one being updated
         */
        DEPENDENT,
        /**
         * the version in the parent element of a pom whose parent is the project being updated.
         */
        PARENT,
        /**
         * the version of a dependency, managed or not, on the project being updated.
         */
        DEPENDENCY,
        /**
         * the property that gives the version of a dependency
         */
        PROPERTY
    }

    /**
     * only registers the folders; no pom is read until it is needed.
     */
    public PomXmlRewriterAction(List<NProject> allMavenProjects) {
        for (NProject p : allMavenProjects) {
            docs.put(p.getRealFolder(), null);
        }
    }

    /**
     * @param self       new version of the project
     * @param dependents new version of each project that refers to it
     */
    public void updateProjectVersion(NPath projectPath, Function<NId, NVersion> self, Function<NId, NVersion> dependents) {
        // the id comes from the pom, with any inherited groupId and version resolved.
        NId id = doc(projectPath).getId().toId();
        NVersion newVersion = self.apply(id);
        addOwnVersion(VersionUpdateActionMode.PROJECT, projectPath, id, newVersion);
        // iterates a copy of the keys, as doc() writes into docs through compute while the loop
        // runs.
        for (NPath other : new ArrayList<>(docs.keySet())) {
            if (!other.equals(projectPath)) {
                NId otherId = doc(other).getId().toId();
                List<VersionUpdateAction> found = new ArrayList<>();
                // the old version is the element's current text, e.g. the property's value when
                // the dependency's version is ${lib.version}.
                visit(doc(other), id, (mode, e) -> found.add(new VersionUpdateAction(mode, otherId, other, id, NVersion.of(e.getTextContent().trim()), newVersion)));
                if (!found.isEmpty()) {
                    found.forEach(this::add);
                    // a project that refers to the updated one gets its own new version from
                    // dependents.
                    addOwnVersion(VersionUpdateActionMode.DEPENDENT, other, otherId, dependents.apply(otherId));
                }
            }
        }
    }

    public void commitChanges() {
        boolean dry = NSession.of().isDry();
        for (VersionUpdateAction a : actions) {
            // a project whose own version is already being updated keeps that change; its
            // dependent bump is skipped.
            if (a.getMode() == VersionUpdateActionMode.DEPENDENT && actions.stream().anyMatch(x -> x.getMode() == VersionUpdateActionMode.PROJECT && x.getProjectPath().equals(a.getProjectPath()))) {
                continue;
            }
            // a pom without its own version inherits it, so when its parent reference already
            // moves to the same new version nothing more is written; e.g. a module inheriting 1.0
            // from a parent that moves to 1.1.
            if (a.getMode() == VersionUpdateActionMode.PROJECT && XML_HELPER.getChildByName(doc(a.getProjectPath()).root(), "version") == null
                    && actions.stream().anyMatch(x -> x.getMode() == VersionUpdateActionMode.PARENT && x.getProjectPath().equals(a.getProjectPath()) && x.getNewVersion().equals(a.getNewVersion()))) {
                continue;
            }
            NOut.println(NMsg.ofC("%s%s : %s %s %s -> %s", dry ? "[dry] " : "", a.getProjectPath().resolve("pom.xml"),
                    a.getMode().name().toLowerCase(), a.getDependency().getShortName(), a.getOldVersion(), a.getNewVersion()));
            PomXmlDocument d = doc(a.getProjectPath());
            if (a.getMode() == VersionUpdateActionMode.PROJECT || a.getMode() == VersionUpdateActionMode.DEPENDENT) {
                Element v = XML_HELPER.getChildByName(d.root(), "version");
                if (v == null) {
                    Element id = XML_HELPER.getChildByName(d.root(), "artifactId");
                    // a missing version element is inserted right after artifactId, and the
                    // whitespace before artifactId is copied in front of it so the new element
                    // gets the same indentation.
                    v = (Element) d.root().insertBefore(d.document.createElement("version"), id.getNextSibling());
                    if (id.getPreviousSibling() instanceof Text) {
                        d.root().insertBefore(id.getPreviousSibling().cloneNode(false), v);
                    }
                }
                XML_HELPER.setChildTextBody(v, a.getNewVersion().toString());
            } else {
                // other modes look up their elements in the document again and change only those
                // of the action's own mode.
                visit(d, a.getDependency(), (mode, e) -> {
                    if (mode == a.getMode()) {
                        XML_HELPER.setChildTextBody(e, a.getNewVersion().toString());
                    }
                });
            }
            // the document is edited and flagged even in dry mode; only storing is skipped.
            d.setChanged();
        }
        for (Map.Entry<NPath, PomXmlDocument> e : docs.entrySet()) {
            if (!dry && e.getValue() != null && e.getValue().isChanged()) {
                e.getValue().store(e.getKey().resolve("pom.xml"));
            }
        }
        actions.clear();
        // the keys stay but the documents are dropped, so the next round reads the poms from disk
        // again.
        docs.replaceAll((k, v) -> null);
    }

    private PomXmlDocument doc(NPath folder) {
        // loads on first use and caches the result; a folder outside the constructor's list is
        // added as well.
        return docs.compute(folder, (k, v) -> v != null ? v : new PomXmlDocument().load(folder.resolve("pom.xml")));
    }

    private void addOwnVersion(VersionUpdateActionMode mode, NPath path, NId id, NVersion newVersion) {
        // a DEPENDENT change is recorded only where the pom declares its own version; a PROJECT
        // change is always recorded, and commitChanges decides later whether to write it.
        if (mode == VersionUpdateActionMode.PROJECT || XML_HELPER.getChildByName(doc(path).root(), "version") != null) {
            add(new VersionUpdateAction(mode, id, path, id, id.getVersion(), newVersion));
        }
    }

    private void add(VersionUpdateAction a) {
        // changes that keep the same version are dropped, and for the same mode, project and
        // dependency only the first change is kept.
        if (!a.getOldVersion().equals(a.getNewVersion()) && actions.stream().noneMatch(x -> x.getMode() == a.getMode()
                && x.getProjectPath().equals(a.getProjectPath()) && x.getDependency().equals(a.getDependency()))) {
            actions.add(a);
        }
    }

    /**
     * gives each element of the pom that holds the version of target: the parent's version, a dependency's
     * version, or the property of this pom named by a dependency's version (project.* ones follow the project).
     * Version ranges are left as they are.
     */
    private static void visit(PomXmlDocument d, NId target, BiConsumer<VersionUpdateActionMode, Element> f) {
        Element parent = XML_HELPER.getChildByName(d.root(), "parent");
        // the parent counts only when it names the target and has its own version element.
        if (parent != null && matches(d, parent, target) && XML_HELPER.getChildByName(parent, "version") != null) {
            f.accept(VersionUpdateActionMode.PARENT, XML_HELPER.getChildByName(parent, "version"));
        }
        List<Element> deps = new ArrayList<>(XML_HELPER.getChildrenByPath(d.root(), "dependencies", "dependency"));
        deps.addAll(XML_HELPER.getChildrenByPath(d.root(), "dependencyManagement", "dependencies", "dependency"));
        for (Element dep : deps) {
            Element v = XML_HELPER.getChildByName(dep, "version");
            if (v != null && matches(d, dep, target)) {
                Matcher m = PROPERTY.matcher(v.getTextContent().trim());
                if (m.matches()) {
                    // every properties block holding that name gets the change.
                    for (Element ps : XML_HELPER.getChildrenByName(d.root(), "properties")) {
                        if (XML_HELPER.getChildByName(ps, m.group(1)) != null) {
                            f.accept(VersionUpdateActionMode.PROPERTY, XML_HELPER.getChildByName(ps, m.group(1)));
                        }
                    }
                } else if (NVersion.of(v.getTextContent()).isSingleValue()) {
                    f.accept(VersionUpdateActionMode.DEPENDENCY, v);
                }
            }
        }
    }

    /**
     * only groupId and artifactId are compared, each evaluated with d's properties; the version
     * plays no part.
     */
    private static boolean matches(PomXmlDocument d, Element e, NId target) {
        return target.getGroupId().equals(d.eval(PomXmlDocument.text(e, "groupId")))
                && target.getArtifactId().equals(d.eval(PomXmlDocument.text(e, "artifactId")));
    }
}
