// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.artifact;

import java.util.List;

/**
 * A dependency on an id, with its scope, optional flag and exclusions ("group:artifact", * allowed).
 * Text form: the id, then {@code ?scope=test&optional=true} when set.
 */
public class NDependency {
    private final NId id;
    private final String scope;
    private final boolean optional;
    private final List<String> exclusions;

    NDependency(NId id, String scope, boolean optional, List<String> exclusions) {
        this.id = id;
        this.scope = scope == null || scope.isBlank() ? "compile" : scope.trim();
        this.optional = optional;
        this.exclusions = exclusions;
    }

    public static NDependency of(String s) {
        String[] p = NId.split(s);
        return new NDependency(NId.of(s), NId.query(p[3], "scope"), "true".equals(NId.query(p[3], "optional")), List.of());
    }

    public String getGroupId() {
        return id.getGroupId();
    }

    public String groupId() {
        return id.getGroupId();
    }

    public String getArtifactId() {
        return id.getArtifactId();
    }

    public String artifactId() {
        return id.getArtifactId();
    }

    public NVersion getVersion() {
        return id.getVersion();
    }

    public NVersion version() {
        return id.getVersion();
    }

    /** compile (the default), runtime, provided, test, system or import. */
    public String getScope() {
        return scope;
    }

    public boolean isOptional() {
        return optional;
    }

    public List<String> getExclusions() {
        return exclusions;
    }

    public String getShortName() {
        return id.getShortName();
    }

    public NId toId() {
        return id;
    }

    @Override
    public String toString() {
        String q = (scope.equals("compile") ? "" : "&scope=" + scope) + (optional ? "&optional=true" : "");
        String s = id.toString();
        return q.isEmpty() ? s : s + (s.contains("?") ? q : "?" + q.substring(1));
    }
}
