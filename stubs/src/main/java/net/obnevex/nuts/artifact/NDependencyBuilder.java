// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.artifact;

public class NDependencyBuilder {
    private String groupId;
    private String artifactId;
    private String version;

    public static NDependencyBuilder of() {
        return new NDependencyBuilder();
    }

    public NDependencyBuilder setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public NDependencyBuilder setArtifactId(String artifactId) {
        this.artifactId = artifactId;
        return this;
    }

    public NDependencyBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    public NId toId() {
        return new NId(groupId, artifactId, version, null);
    }
}
