/*
 * Connects Maven projects to the generic project extension, handing each operation to a fresh
 * MavenBox that works on the projects' real folders instead of on NProject objects. Most methods
 * are one-shot calls with no shared state. Version changes are the exception:
 * changeProjectVersions takes a ChangeProjectVersionsTransaction from the TransactionalContext and
 * queues each project's update on that item's single pom rewriter, and the item's commit() later
 * writes the changes. loadProjects fills in a Maven folder's project and maps every sub pom.xml to
 * an existing or newly built NProject.
 */
package net.obnevex.nops.module.maven.ext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.obnevex.nops.NOps;
import net.obnevex.nops.box.prj.ProjectVersionUsage;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.model.ProjectKind;
import net.obnevex.nops.model.ProjectType;
import net.obnevex.nops.model.TransactionalContext;
import net.obnevex.nops.module.maven.MavenBox;
import net.obnevex.nops.module.maven.MavenProject;
import net.obnevex.nops.module.maven.util.maven.PomXmlRewriterAction;
import net.obnevex.nops.spi.NOpsProjectExtension;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.concurrent.NCachedValue;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.time.NProgressMonitor;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NIntRef;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.nuts.util.NRef;

public class MavenProjectBox implements NOpsProjectExtension {
    @Override
    public List<ProjectVersionUsage> findOutdatedVersions(List<NProject> selected, List<NProject> all) {
        // Both lists become arrays of real folders in input order; selected is the set being
        // examined and all the wider set it is checked against.
        List<NPath> selectedProjects = selected.stream().map(NProject::getRealFolder).collect(Collectors.toList());
        List<NPath> allProjects = all.stream().map(NProject::getRealFolder).collect(Collectors.toList());
        return new MavenBox().findOutdatedMavenVersions(
                selectedProjects.toArray(new NPath[0]),
                allProjects.toArray(new NPath[0])
        );
    }

    @Override
    public List<ProjectVersionUsage> findUsedVersions(List<NProject> selected, List<NProject> all) {
        List<NPath> selectedProjects = selected.stream().map(NProject::getRealFolder).collect(Collectors.toList());
        List<NPath> allProjects = all.stream().map(NProject::getRealFolder).collect(Collectors.toList());
        return new MavenBox().findProjectVersions(
                selectedProjects.toArray(new NPath[0]),
                allProjects.toArray(new NPath[0])
        );
    }

    @Override
    public void changeProjectVersions(NProject project, Function<NId, NVersion> selfVersionUpdater, Function<NId, NVersion> dependentVersionUpdater, List<NProject> all, TransactionalContext transaction) {
        // Rejects a project whose folder MavenBox does not see as a Maven folder, before any
        // transaction item is asked for.
        NAssert.requireNamedTrue(isSupportedProject(project), "supported");

        // The supplier builds the rewriter only over projects in all that pass isSupportedProject,
        // so the rewriter never receives a non-Maven project.
        ChangeProjectVersionsTransaction tx = transaction.get(ChangeProjectVersionsTransaction.class, ()->
                new ChangeProjectVersionsTransaction(
                        new MavenBox().createPomXmlRewriterAction(all.stream().filter(this::isSupportedProject).collect(Collectors.toList()))
                ));
        NPath projectPath = project.getRealFolder();
        // The first function gives the project's own new version from its id, the second gives new
        // versions for dependencies; the rewriter applies both.
        tx.action.updateProjectVersion(projectPath, selfVersionUpdater, dependentVersionUpdater);
    }

    /**
     * Keeps only projects whose folder does not lie under another selected project's folder.
     * Example: with /a and /a/b selected, /a/b starts with /a and is dropped, while /a is kept.
     * Two distinct projects with the same folder drop each other, because each path starts with
     * the other.
     */
    @Override
    public List<NProject> resolveBuildable(List<NProject> selected) {
        List<NProject> buildable = new ArrayList<>();
        for (NProject project : selected) {
            NPath path = project.getRealFolder();
            boolean ignore = false;
            for (NProject other : selected) {
                // The identity check skips the project itself, since every path starts with
                // itself.
                if (other == project) {
                    continue;
                }
                NPath otherPath = other.getRealFolder();
                if (path.startsWith(otherPath)) {
                    ignore = true;
                    break;
                }
            }
            if (!ignore) {
                buildable.add(project);
            }
        }
        return buildable;
    }

    /**
     * Runs one task per project through runWithAll. build takes precedence, so cleanInstall runs
     * whatever clean is; clean alone runs clean; with both false a project does nothing. Example:
     * three projects with clean=true and build=false return 3.
     */
    @Override
    public int build(List<NProject> selected, boolean clean, boolean build) {
        // A mutable NIntRef is needed because the lambdas cannot assign a local int.
        NIntRef counter = NRef.ofInt(0);
        NProgressMonitor.of().runWithAll(selected.stream().map(project ->
                (Runnable) (() -> {
                    MavenBox box = new MavenBox()
                            .setProjectFolder(project.getRealFolder())
                            .detectJavaVersion();
                    if (build) {
                        box.cleanInstall();
                        counter.inc();
                    } else if (clean) {
                        box.clean();
                        counter.inc();
                    }
                })
        ).toArray(Runnable[]::new));
        // Zero means the list was empty or both flags were false.
        if (counter.get() <= 0) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("no project was resolved..."));
        }
        return counter.get();
    }

    @Override
    public void formatProject(NProject project) {
        NPath projectPath = project.getRealFolder();
        // Only the pom.xml directly in the project folder is reformatted; an exception is logged
        // with the project id and not rethrown.
        NPath pomXml = projectPath.resolve("pom.xml");
        try {
            new MavenBox().reformatPomXml(pomXml);
        } catch (Exception e) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] error formatting %s : %s", "project", "format-pom-xml", project.id, e));
        }
    }

    /**
     * Holds the rewriter shared by the changeProjectVersions calls that get this item; commit()
     * passes commitChanges on to it.
     */
    private static class ChangeProjectVersionsTransaction implements TransactionalContext.TransactionalItem {
        private PomXmlRewriterAction action;

        public ChangeProjectVersionsTransaction(PomXmlRewriterAction action) {
            this.action = action;
        }

        @Override
        public void commit() {
            action.commitChanges();
        }
    }

    @Override
    public NOptional<NId> resolveId(NProject project) {
        return new MavenBox().getProjectMavenId(project.getRealFolder());
    }

    @Override
    public List<NProject> loadProjects(NProject project) {
        // Returns an empty list for a folder that is not a Maven folder.
        MavenBox mvnBox = new MavenBox();
        NPath folder = project.getRealFolder();
        if (mvnBox.isMavenFolder(folder)) {
            // Coordinates are reread from the pom through a cached value that expires after ten
            // seconds.
            project.coordinates = NCachedValue.of(() -> mvnBox.getProjectMavenId(folder).orNull()).expiry(NDuration.ofSeconds(10));

            // The kind and the compile-root flag are set only when a Maven id can be read now.
            NId id = mvnBox.getProjectMavenId(folder).orNull();
            if (id != null) {
                project.kind = ProjectKind.MAVEN;
                project.compileRootEnabled = true;
            }
            return mvnBox.resolveAllSubMavenPomXmls(folder, false).stream().map(y -> {
                // An already registered project for the pom's folder is reused, taking the first
                // match.
                List<NProject> found = NOps.of().projects().findProjectsByRealFolder(y.parent());
                if (!found.isEmpty()) {
                    return found.get(0);
                } else {
                    // With no registered project, a top-level project owning the folder makes the
                    // new project its child with a null fourth constructor argument.
                    found = NOps.of().projects().findTopLevelProjectsByRealFolder(y.parent());
                    if (!found.isEmpty()) {
                        NProject p = new NProject(ProjectType.UNDEFINED, ProjectKind.MAVEN, false, null, y.parent().toString(), null, null);
                        p.parentProject = found.get(0);
                        p.compileEnabled = true;
                        p.compileRootEnabled = true;
                        return p;
                    } else {
                        // With no top-level match, the folder string is passed as the fourth
                        // constructor argument and no parentProject is set.
                        NProject p = new NProject(ProjectType.UNDEFINED, ProjectKind.MAVEN, false, y.parent().toString(), y.parent().toString(), null, null);
                        p.compileEnabled = true;
                        p.compileRootEnabled = true;
                        return p;
                    }
                }
            }).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public boolean isSupportedProject(NProject p) {
        return new MavenBox().isMavenFolder(p.getRealFolder());
    }

    @Override
    public void onCreateFolderProject(NProject project) {
        // The project acts as its own top-level info, and its id becomes the user name.
        new MavenBox().createFolderPomFile(new MavenProject(
                project.id, project.getRealFolder(), project
        ));
    }
}
