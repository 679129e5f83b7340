package net.obnevex.nops.spi;

import java.util.List;
import java.util.function.Function;

import net.obnevex.nops.box.prj.ProjectVersionUsage;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.model.TransactionalContext;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.util.NOptional;

/**
 * service through which NProjects reaches a kind of project (maven...)
 */
public interface NOpsProjectExtension {
    boolean isSupportedProject(NProject project);

    /**
     * @return the sub projects found in the folder of a declared project
     */
    List<NProject> loadProjects(NProject project);

    NOptional<NId> resolveId(NProject project);

    List<ProjectVersionUsage> findOutdatedVersions(List<NProject> selected, List<NProject> all);

    List<ProjectVersionUsage> findUsedVersions(List<NProject> selected, List<NProject> all);

    void changeProjectVersions(NProject project, Function<NId, NVersion> self, Function<NId, NVersion> dependents, List<NProject> all, TransactionalContext context);

    List<NProject> resolveBuildable(List<NProject> projects);

    int build(List<NProject> projects, boolean clean, boolean build);

    void formatProject(NProject project);

    /**
     * called when a folder of projects is created or updated
     */
    void onCreateFolderProject(NProject project);
}
