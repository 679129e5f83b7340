/*
 * Exposes Maven project operations as named actions, each taking a parameter object that selects
 * projects, or a single path. Most actions turn the project selection into a DefaultNProjectFilter
 * and hand it to NOps.of().projects(), then print the results through NOut or NTrace. Actions that
 * change versions or formatting run inside a copy of the current session whose dry flag comes from
 * the parameter. Their returned result is committed inside that same session, so the dry setting
 * is in effect during commit.
 */
package net.obnevex.nops.module.maven;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsAction;
import net.obnevex.nops.api.NOpsParam;
import net.obnevex.nops.api.NOpset;
import net.obnevex.nops.api.NOpsetInfo;
import net.obnevex.nops.box.prj.DefaultNProjectFilter;
import net.obnevex.nops.box.prj.NIdAndPath;
import net.obnevex.nops.box.prj.NVersionUpdaterUtils;
import net.obnevex.nops.box.prj.ProjectVersionUsage;
import net.obnevex.nops.model.CompileProjectList;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.model.ProjectKind;
import net.obnevex.nops.model.ProjectList;
import net.obnevex.nops.model.ProjectListAndDry;
import net.obnevex.nops.model.ProjectListAndVersion;
import net.obnevex.nops.model.ProjectListAndVersionInc;
import net.obnevex.nops.model.TransactionalContext;
import net.obnevex.nops.module.maven.util.maven.PomTsonService;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NTrace;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NStringUtils;

@NOpsetInfo(
        name = "Maven",
        folder = "DeveloperTools",
        shortDescription = "####Maven#### opset to manage and build maven projects"
)
public class MavenOpset implements NOpset {

    /**
     * Shared by this opset's actions; only transformPomToNuts uses it here, and it is protected so
     * a subclass can supply another instance.
     */
    protected MavenBox mvn = new MavenBox();

    @NOpsAction(
            shortDescription = "list compilable projects"
    )
    public void listCompilableProjects() {
        // Project ids are deduplicated and sorted in natural order before printing, so the output
        // is one ordered list rather than one line per matching project.
        NOut.println(
                NOps.of().projects().find(
                                new DefaultNProjectFilter()
                                        .whereKind(ProjectKind.MAVEN)
                                        .whereRootCompilable(true)
                        ).stream().map(x -> x.id)
                        .distinct()
                        .sorted()
                        .collect(Collectors.toList())
        );
    }

    @NOpsAction(
            shortDescription = "find outdated project versions"
    )
    public void findOutdatedProjectVersions(@NOpsParam("where") ProjectList projectList) {
        // Each usage maps a referenced version to the projects (id and path) that reference it, so
        // a project that references two outdated versions gets two trace lines.
        for (ProjectVersionUsage outdatedMavenVersion : NOps.of().projects().findOutdatedMavenVersions(
                new DefaultNProjectFilter().whereProjectList(projectList.projects)
        )) {
            for (Map.Entry<NVersion, Set<NIdAndPath>> e : outdatedMavenVersion.getUsedBy().entrySet()) {
                for (NIdAndPath user : e.getValue()) {
                    NTrace.println(NMsg.ofC("%s has un out of date usage %s in %s (%s)",
                            outdatedMavenVersion.getId(),
                            e.getKey(),
                            user.getId(),
                            user.getPath()
                    ));
                }
            }
        }
    }

    @NOpsAction(
            shortDescription = "Build pom.tson path"
    )
    public void buildPomTsonPath(@NOpsParam("path") String path) {
        // A new PomTsonService is created for each call, so nothing carries over between
        // invocations.
        new PomTsonService().build(NPath.of(path));
    }

    @NOpsAction(
            shortDescription = "format projects XML"
    )
    public void formatProjectPomXml(@NOpsParam("where") ProjectListAndDry projects) {
        // The session is copied so that setting the dry flag affects only the code run inside
        // runWith, not the caller's session.
        NSession.of().copy().dry(projects.dryOnly).runWith(() -> {
            // In dry mode, formatProject is not called at all; the action only lists each matched
            // project and its real folder.
            if (projects.dryOnly) {
                List<NProject> projectsByNameOrTagRecursive = NOps.of().projects().find(
                        new DefaultNProjectFilter().whereProjectList(projects.projects)
                );
                for (NProject nProject : projectsByNameOrTagRecursive) {
                    NTrace.println(NMsg.ofC("[dry] format %s at %s",
                            nProject.id,
                            nProject.getRealFolder()
                    ));
                }
            } else {
                NOps.of().projects().formatProject(
                        new DefaultNProjectFilter().whereProjectList(projects.projects));
            }
        });
    }

    @NOpsAction(
            shortDescription = "update project version in all references"
    )
    public void updateProjectVersions(@NOpsParam("where") ProjectListAndVersion projects) {
        NSession.of().copy().dry(projects.dryOnly).runWith(() -> {
            // The version is stripped and compared case-insensitively with "snapshot": " SNAPSHOT
            // " selects the snapshot updater, while "1.2.0" is passed to ofVersion as an explicit
            // target version. The fourth argument is the snapshot updater in both cases.
            NOps.of().projects().changeProjectVersions(
                    new DefaultNProjectFilter().whereProjectList(projects.projects),
                    null,
                    NStringUtils.strip(projects.version).equalsIgnoreCase("snapshot") ? NVersionUpdaterUtils.ofSnapshotVersionUpdater() : NVersionUpdaterUtils.ofVersion(projects.version),
                    NVersionUpdaterUtils.ofSnapshotVersionUpdater(),
                    new TransactionalContext()

            ).commit();
        });
    }

    @NOpsAction(
            shortDescription = "markProjectVersionAsSnapshot in all references"
    )
    public void markProjectVersionAsSnapshot(@NOpsParam("where") ProjectListAndDry projects) {
        NSession.of().copy().dry(projects.dryOnly).runWith(() -> {
            // Same pattern as the other version actions: the filter comes from the project list,
            // and commit runs inside the copied, possibly dry, session.
            NOps.of().projects().markProjectVersionAsSnapshot(
                    new DefaultNProjectFilter().whereProjectList(projects.projects),
                    null,
                    -1,
                    new TransactionalContext()
            ).commit();
        });
    }

    @NOpsAction(
            shortDescription = "unmarkProjectVersionAsSnapshot in all references"
    )
    public void unmarkProjectVersionAsSnapshot(@NOpsParam("where") ProjectListAndDry projects) {
        NSession.of().copy().dry(projects.dryOnly).runWith(() -> {
            // Passes the same filter and a fresh TransactionalContext, and commits inside the
            // copied session so a dry run keeps its dry flag.
            NOps.of().projects().unmarkProjectVersionAsSnapshot(
                    new DefaultNProjectFilter().whereProjectList(projects.projects),
                    null,
                    new TransactionalContext()
            ).commit();
        });
    }

    @NOpsAction(
            shortDescription = "increment project version and update other projects"
    )
    public void incProjectVersions(@NOpsParam("where") ProjectListAndVersionInc projects) {
        // The increment position is forwarded unchanged; interpreting it is left to
        // incProjectVersions.
        NSession.of().copy().dry(projects.dryOnly)
                .runWith(() -> NOps.of().projects().incProjectVersions(
                        new DefaultNProjectFilter().whereProjectList(projects.projects),
                        null,
                        projects.versionIncPosition,
                        new TransactionalContext()
                ).commit());
    }

    @NOpsAction(
            shortDescription = "search project usages in other projects"
    )
    public void searchProjectUsage(@NOpsParam("where") ProjectList projects) {
        // Unlike findOutdatedProjectVersions, this prints every recorded usage, whether or not the
        // referenced version is current.
        for (ProjectVersionUsage r : NOps.of().projects().findProjectVersions(
                new DefaultNProjectFilter().whereProjectList(projects.projects)
        )) {
            for (Map.Entry<NVersion, Set<NIdAndPath>> e : r.getUsedBy().entrySet()) {
                for (NIdAndPath user : e.getValue()) {
                    NVersion usedVersion = e.getKey();
                    // Compares the referenced version with the project's own version. A match
                    // prints the short form; otherwise the referenced version is included, e.g. a
                    // project at 1.2 referenced as 1.1 prints "is used as 1.1".
                    if (usedVersion.equals(r.getId().version())) {
                        NTrace.println(NMsg.ofC("%s (%s) is used in %s (%s)",
                                r.getId(),
                                r.getPath(),
                                user.getId(),
                                user.getPath()
                        ));
                    } else {
                        NTrace.println(NMsg.ofC("%s (%s)  is used as %s in %s (%s)",
                                r.getId(),
                                r.getPath(),
                                usedVersion,
                                user.getId(),
                                user.getPath()
                        ));
                    }

                }
            }
        }
    }

    @NOpsAction(
            shortDescription = "compile all projects"
    )
    public void compile(@NOpsParam("where") ProjectList projects) {
        // build returns a count, which is printed as the number compiled.
        int built = NOps.of().projects().build(new DefaultNProjectFilter().whereProjectList(projects.projects));
        NOut.println(NMsg.ofC("compiled : %s", built));
    }

    @NOpsAction(
            shortDescription = "transform pom.xml to pom.nuts"
    )
    public void transformPomToNuts(@NOpsParam("path") String path) {
        // Fails with an error naming "path" when no path is given, before any NPath is created.
        NAssert.requireNamedNonNull(path, "path");
        mvn.convertPomXmlToPomNuts(NPath.of(path));
    }

    @NOpsAction(
            shortDescription = "run maven|make clean for all projects"
    )
    public void clean(@NOpsParam("where") CompileProjectList projects) {
        // Uses whereProjects with the CompileProjectList's projects rather than whereProjectList;
        // the count returned by cleanBuild is printed as the number cleaned.
        int built = NOps.of().projects().cleanBuild(new DefaultNProjectFilter().whereProjects(projects.projects));
        NOut.println(NMsg.ofC("cleaned : %s", built));
    }
}
