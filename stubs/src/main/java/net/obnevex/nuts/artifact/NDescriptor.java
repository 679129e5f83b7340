// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.artifact;

import java.util.List;
import java.util.Map;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NOptional;

/** An artifact descriptor read from a pom: id, packaging, dependencies, properties and platform. */
public class NDescriptor {
    final NId id;
    final String packaging;
    final List<NDependency> dependencies;
    /** properties with those inherited from the parent, values as written (${...} kept) */
    final Map<String, String> properties;
    /** managed dependencies by "group:artifact", inherited and imported ones included */
    final Map<String, NDependency> managed;
    final NEnvCondition condition;
    final NDescriptor parent;

    NDescriptor(NId id, String packaging, List<NDependency> dependencies, Map<String, String> properties,
                Map<String, NDependency> managed, NEnvCondition condition, NDescriptor parent) {
        this.id = id;
        this.packaging = packaging;
        this.dependencies = dependencies;
        this.properties = properties;
        this.managed = managed;
        this.condition = condition;
        this.parent = parent;
    }

    public NId getId() {
        return id;
    }

    /** packaging, "jar" when not given */
    public String getPackaging() {
        return packaging;
    }

    /** dependencies declared in this descriptor (not those of its parent) */
    public List<NDependency> getDependencies() {
        return dependencies;
    }

    public NEnvCondition getCondition() {
        return condition;
    }

    public NOptional<NLiteral> getPropertyValue(String name) {
        String v = properties.get(name);
        return v == null ? NOptional.ofNamedEmpty("property " + name) : NOptional.of(NLiteral.of(NDescriptorParser.eval(v, properties)));
    }

    /** the parent descriptor when it could be read (next to this one or in the local repository), else null */
    public NDescriptor parentDescriptor() {
        return parent;
    }
}
