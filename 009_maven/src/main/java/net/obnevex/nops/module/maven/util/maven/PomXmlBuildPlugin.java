/*
 * Wraps one plugin element of a POM DOM tree and reads or edits its coordinates, executions,
 * configuration and extensions in place. Reads look up child elements by name through
 * PomXmlUtils.XML_HELPER. Writes go through the same helper, which reports changes in an
 * NBooleanRef flag, and then call setChanged on the owning PomXmlDocument. The three coordinate
 * getters feed getId, which backs both toBuildPluginInfo and toString.
 */
package net.obnevex.nops.module.maven.util.maven;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.obnevex.nuts.artifact.NDependencyBuilder;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.util.NBooleanRef;
import net.obnevex.nuts.util.NStringUtils;

import org.w3c.dom.Element;

public class PomXmlBuildPlugin {
    /**
     * The owning POM: its document field supplies the DOM used to create new nodes, and its
     * setChanged records edits.
     */
    protected PomXmlDocument document;
    /**
     * The plugin element itself; every getter and setter works on its children.
     */
    protected Element element;

    public PomXmlBuildPlugin(PomXmlDocument document, Element element) {
        this.document = document;
        this.element = element;
    }
    public BuildPluginInfo toBuildPluginInfo(){
        // Configuration and execution elements are converted to NElement values and copied into
        // arrays next to the plugin id.
        return new BuildPluginInfo(getId(),getConfigurations().toArray(new NElement[0]),getExecutions().toArray(new NElement[0]));
    }
    public NId getId() {
        // Rebuilt from the current child texts on each call, so it reflects any edits made since
        // construction.
        return NDependencyBuilder.of()
                .setGroupId(getGroupId())
                .setArtifactId(getArtifactId())
                .setVersion(getVersion())
                .toId();
    }

    public void setArtifactId(String artifactId, int depth) {
        // Blank input is normalized to null before writing, and setChanged runs only when the
        // helper reports a change through r.
        artifactId = NStringUtils.trimToNull(artifactId);
        NBooleanRef r = NBooleanRef.of(false);
        PomXmlUtils.XML_HELPER.setChildTextByName(this.element, "artifactId", artifactId, document.document, true, r, depth);
        if (r.get()) {
            document.setChanged();
        }
    }

    public String getArtifactId() {
        return PomXmlUtils.XML_HELPER.getChildTextByName(element, "artifactId");
    }

    public void setGroupId(String groupId, int depth) {
        groupId = NStringUtils.trimToNull(groupId);
        NBooleanRef r = NBooleanRef.of(false);
        PomXmlUtils.XML_HELPER.setChildTextByName(this.element, "groupId", groupId, document.document, true, r, depth);
        if (r.get()) {
            document.setChanged();
        }
    }

    public String getGroupId() {
        return PomXmlUtils.XML_HELPER.getChildTextByName(element, "groupId");
    }

    public List<NElement> getExecutions() {
        List<NElement> all = new ArrayList<>();
        // Executions are gathered from every executions child in document order, not just the
        // first; with none, the list is empty.
        for (Element executions : PomXmlUtils.XML_HELPER.getChildrenByName(element, "executions")) {
            for (Element execution : PomXmlUtils.XML_HELPER.getChildrenByName(executions, "execution")) {
                all.add(PomXmlUtils.XML_HELPER.toNElement(execution));
            }
        }

        return all;
    }

    public List<NElement> getConfigurations() {
        List<NElement> all = new ArrayList<>();
        // Each configuration child becomes one NElement, and all of them are returned.
        for (Element configuration : PomXmlUtils.XML_HELPER.getChildrenByName(element, "configuration")) {
            all.add(PomXmlUtils.XML_HELPER.toNElement(configuration));
        }
        return all;
    }

    public void addExecution(NElement exec) {
        NBooleanRef b = NBooleanRef.ofFalse();
        Element executions = PomXmlUtils.XML_HELPER.ensureElementChild(element, "executions", document.document, b, 3);
        Element execution = PomXmlUtils.XML_HELPER.addChildByName(executions, "execution", document.document, 4);
        PomXmlUtils.XML_HELPER.updateXml(exec, execution, document.document);
        // The document is marked changed unconditionally once the new execution is filled from
        // exec; the flag from ensureElementChild is not consulted.
        document.setChanged();
    }

    public void addExtension(NElement ext) {
        NBooleanRef b = NBooleanRef.ofFalse();
        Element extensions = PomXmlUtils.XML_HELPER.ensureElementChild(element, "extensions", document.document, b, 3);
        Element extension = PomXmlUtils.XML_HELPER.addChildByName(extensions, "extension", document.document, 4);
        PomXmlUtils.XML_HELPER.updateXml(ext, extension, document.document);
        document.setChanged();
    }

    public void addConfiguration(NElement conf) {
        NBooleanRef b = NBooleanRef.ofFalse();
        // The configuration element is ensured before the input is inspected, so it can be created
        // even when conf is neither an object nor a string pair; such input is otherwise ignored.
        Element configuration = PomXmlUtils.XML_HELPER.ensureElementChild(element, "configuration", document.document, b, 3);
        if (conf.isObject()) {
            // An object is flattened: each child is applied by a recursive call, which ensures the
            // same configuration element and marks the document changed on its own.
            for (NElement child : conf.asObject().get().children()) {
                addConfiguration(child);
            }
        } else if (conf.isNamedPair("exclude") && conf.asPair().get().value().isString()) {
            // Excludes are matched on groupId:artifactId. For example, "org.x:lib" matches an
            // existing exclude with groupId org.x and artifactId lib, and nothing is added.
            // Otherwise a new exclude with those two children is appended, so repeating the call
            // does not add a second matching entry.
            String excludedId = conf.asPair().get().value().asStringValue().get();
            List<Element> found = PomXmlUtils.XML_HELPER.getChildrenByName(configuration, "exclude").stream().filter(x -> {
                String groupId = PomXmlUtils.XML_HELPER.getChildTextByName(x, "groupId");
                String artifactId = PomXmlUtils.XML_HELPER.getChildTextByName(x, "artifactId");
                if (Objects.equals(excludedId, groupId + ":" + artifactId)) {
                    return true;
                } else {
                    return false;
                }
            }).collect(Collectors.toList());
            if (found.isEmpty()) {
                Element exclude = PomXmlUtils.XML_HELPER.addChildByName(configuration, "exclude", document.document, 4);
                PomXmlUtils.XML_HELPER.addChildTextByName(exclude, "groupId", NId.of(excludedId).getGroupId(), document.document, true, b, 4);
                PomXmlUtils.XML_HELPER.addChildTextByName(exclude, "artifactId", NId.of(excludedId).getArtifactId(), document.document, true, b, 4);
            }
        } else if (conf.isNamedPair() && conf.asPair().get().value().isString()) {
            String key = conf.asPair().get().key().asStringValue().get();
            String textValue = conf.asPair().get().value().asStringValue().get();
            if (key.equals("exclude")) {
                List<Element> found = PomXmlUtils.XML_HELPER.getChildrenByName(configuration, key).stream().filter(x -> {
                    String groupId = PomXmlUtils.XML_HELPER.getChildTextByName(x, "groupId");
                    String artifactId = PomXmlUtils.XML_HELPER.getChildTextByName(x, "artifactId");
                    if (Objects.equals(textValue, groupId + ":" + artifactId)) {
                        return true;
                    } else {
                        return false;
                    }
                }).collect(Collectors.toList());
                if (found.isEmpty()) {
                    Element exclude = PomXmlUtils.XML_HELPER.addChildByName(configuration, key, document.document, 4);
                    PomXmlUtils.XML_HELPER.addChildTextByName(exclude, "groupId", NId.of(textValue).getGroupId(), document.document, true, b, 4);
                    PomXmlUtils.XML_HELPER.addChildTextByName(exclude, "artifactId", NId.of(textValue).getArtifactId(), document.document, true, b, 4);
                }
            } else {
                // Any other string pair maps to a single child named after the key: an existing
                // child has its text replaced only when it differs, which sets the flag, and a
                // missing one is added.
                Element found = PomXmlUtils.XML_HELPER.getChildByName(configuration, key);
                if (found != null) {
                    if (!Objects.equals(found.getTextContent(), textValue)) {
                        found.setTextContent(textValue);
                        b.set(true);
                    }
                } else {
                    PomXmlUtils.XML_HELPER.addChildTextByName(configuration, key, textValue, document.document, true, b, 4);
                }
            }
        }
        // The flag may have been set by ensureElementChild, by the text replacement or by the
        // helper additions; the document is marked changed only in those cases.
        if (b.get()) {
            document.setChanged();
        }
    }

    public void setVersion(String version, int depth) {
        // Follows the same trim-to-null and change-flag rule as setArtifactId; depth is passed to
        // the helper unchanged.
        version = NStringUtils.trimToNull(version);
        NBooleanRef r = NBooleanRef.of(false);
        PomXmlUtils.XML_HELPER.setChildTextByName(this.element, "version", version, document.document, true, r, depth);
        if (r.get()) {
            document.setChanged();
        }
    }

    public String getVersion() {
        return PomXmlUtils.XML_HELPER.getChildTextByName(element, "version");
    }

    @Override
    public String toString() {
        // Renders the coordinates as getId rebuilds them at call time.
        return getId().toString();
    }
}
