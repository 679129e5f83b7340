/*
 * Runs git operations over the projects known to NOps, using a new GitBox per project so that
 * tasks share no git state. Each scm method finds projects with the given filter and hands one
 * runnable per project to NProgressMonitor.runWithAll. After pulling, each distinct parent folder
 * that is itself a known project is passed to the onCreateFolderProject hook of every configured
 * project extension.
 */
package net.obnevex.nops.module.git;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.obnevex.nops.NOps;
import net.obnevex.nops.box.prj.DefaultNProjectFilter;
import net.obnevex.nops.box.prj.NProjectFilter;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.model.ProjectType;
import net.obnevex.nops.spi.NOpsProjectExtension;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NProgressMonitor;
import net.obnevex.nuts.util.NLongRef;
import net.obnevex.nuts.util.NRef;

public class GitProjectsBox  {
    public List<NProject> findGitProjects() {
        return NOps.of().projects()
                .find(new DefaultNProjectFilter().whereProjectType(ProjectType.GITHUB))
                .stream().collect(Collectors.toList());
    }

    public Set<String> findGitProjectIds() {
        // The TreeSet sorts the ids. Null ids are dropped, and the tags from tagsWithAt are added
        // to the same set.
        Set<String> set = new TreeSet<>(findGitProjects().stream().map(x -> x.getId()).filter(x -> x != null).collect(Collectors.toSet()));
        set.addAll(NOps.of().projects().tagsWithAt());
        return set;
    }

    public void scmPull(NProjectFilter projects) {
        Set<NPath> alreadyRevalidated = new HashSet<>();
        List<NProject> all = NOps.of().projects()
                .find(projects);
        NProgressMonitor.of().runWithAll(all.stream().map(pp -> ((Runnable) () -> {
            GitBox git = new GitBox();
            NPath folder = pp.getRealFolder();
            // A null real folder makes pullOrClone clone into a temporary folder.
            git.pullOrClone(pp.getUrl(), folder);
        })).toArray(Runnable[]::new));
        // Parents are looked up among all projects, not only the filtered ones. alreadyRevalidated
        // makes sibling projects trigger the hook for their shared parent only once.
        List<NProject> known = NOps.of().projects().all();
        for (NProject pp : all) {
            NPath parentFolder = pp.getRealFolder().parent();
            if (alreadyRevalidated.add(parentFolder)) {
                NProject parentProject = known.stream().filter(x -> Objects.equals(x.getRealFolder(), parentFolder)).findFirst().orElse(null);
                if (parentProject != null) {
                    revalidateFolderPomFile(parentProject);
                }
            }
        }
    }

    public void scmStatus(NProjectFilter projects) {
        // Shared by all runnables. It counts the projects whose status call returned, so zero
        // means nothing matched or every call threw.
        NLongRef counter = NRef.ofLong(0);
        List<NProject> all = NOps.of().projects()
                .find(projects);
        NProgressMonitor.of().runWithAll(all.stream().map(pp -> ((Runnable) () -> {
            GitBox git = new GitBox();
            git.status(pp.getUrl(), pp.getRealFolder());
            counter.inc();
        })).toArray(Runnable[]::new));
        if (counter.get() <= 0) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("no project was resolved..."));
        }
    }

    public void scmPush(NProjectFilter projects) {
        // Counts the projects whose push returned; zero leads to the same "no project was
        // resolved" log as scmStatus.
        NLongRef counter = NRef.ofLong(0);
        List<NProject> all = NOps.of().projects()
                .find(projects);
        NProgressMonitor.of().runWithAll(all.stream().map(pp -> ((Runnable) () -> {
            GitBox git = new GitBox();
            git.open(pp.getRealFolder()).push();
            counter.inc();
        })).toArray(Runnable[]::new));
        if (counter.get() <= 0) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("no project was resolved..."));
        }
    }

    private void revalidateFolderPomFile(NProject project) {
        for (NOpsProjectExtension o : NOps.of().conf().getProjectExtensions()) {
            o.onCreateFolderProject(project);
        }
    }
}
