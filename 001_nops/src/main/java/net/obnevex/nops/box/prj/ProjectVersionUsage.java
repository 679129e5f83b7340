package net.obnevex.nops.box.prj;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.io.NPath;

/**
 * a project and, for each version of it that is used, the projects that use it
 */
public class ProjectVersionUsage {
    private final NIdAndPath project;
    public Map<NVersion, Set<NIdAndPath>> usedBy = new LinkedHashMap<>();

    public ProjectVersionUsage(NIdAndPath project) {
        this.project = project;
    }

    public NId getId() {
        return project.getId();
    }

    public NPath getPath() {
        return project.getPath();
    }

    public Map<NVersion, Set<NIdAndPath>> getUsedBy() {
        return usedBy;
    }
}
