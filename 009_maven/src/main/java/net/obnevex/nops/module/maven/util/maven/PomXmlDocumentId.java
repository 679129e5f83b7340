package net.obnevex.nops.module.maven.util.maven;

import net.obnevex.nuts.artifact.NDependencyBuilder;
import net.obnevex.nuts.artifact.NId;

/**
 * groupId, artifactId and version of a pom.xml or of one of its dependencies
 */
public class PomXmlDocumentId {
    private final String groupId;
    private final String artifactId;
    private final String version;

    public PomXmlDocumentId(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public NId toId() {
        return NDependencyBuilder.of().setGroupId(groupId).setArtifactId(artifactId).setVersion(version).toId();
    }
}
