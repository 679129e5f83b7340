/*
 * Carries one planned pom version change: a PomXmlRewriterAction mode, the id and folder of the
 * project it applies to, the dependency it concerns, and that dependency's old and new versions.
 * Its fields are set only by the constructor and read through getters, since the class has no
 * setters.
 */
package net.obnevex.nops.module.maven.util;

import net.obnevex.nops.module.maven.util.maven.PomXmlRewriterAction;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.io.NPath;

public class VersionUpdateAction {
    private PomXmlRewriterAction.VersionUpdateActionMode mode;
    private NId projectId;
    private NPath projectPath;
    /**
     * Nothing here checks that the dependency, oldVersion or newVersion are non-null or that the
     * two versions differ.
     */
    private NId dependency;
    private NVersion oldVersion;
    private NVersion newVersion;

    public VersionUpdateAction(PomXmlRewriterAction.VersionUpdateActionMode mode, NId projectId, NPath projectPath, NId dependency, NVersion oldVersion, NVersion newVersion) {
        this.mode = mode;
        this.projectId = projectId;
        this.projectPath = projectPath;
        this.dependency = dependency;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public PomXmlRewriterAction.VersionUpdateActionMode getMode() {
        return mode;
    }

    public NId getProjectId() {
        return projectId;
    }

    public NPath getProjectPath() {
        return projectPath;
    }

    public NId getDependency() {
        return dependency;
    }

    public NVersion getOldVersion() {
        return oldVersion;
    }

    public NVersion getNewVersion() {
        return newVersion;
    }
}
