/*
 * Exposes git operations as actions. Listing and ID lookup query the shared NOps project registry
 * for projects of type GITHUB. Pull, status and push each turn the caller's project list into a
 * DefaultNProjectFilter and hand it to one GitProjectsBox held in a field.
 */
package net.obnevex.nops.module.git;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsAction;
import net.obnevex.nops.api.NOpsParam;
import net.obnevex.nops.api.NOpset;
import net.obnevex.nops.api.NOpsetInfo;
import net.obnevex.nops.box.prj.DefaultNProjectFilter;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.model.ProjectList;
import net.obnevex.nops.model.ProjectType;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.text.NMsg;

@NOpsetInfo(
        name = "Git",
        shortDescription = "####GIT#### SCM opset to pull/push repositories",
        folder = "DeveloperTools"
)
public class GitOpset implements NOpset {
    /**
     * Shared by the pull, status and push actions, each of which builds a fresh filter per call.
     */
    protected GitProjectsBox gitbox = new GitProjectsBox();

    @NOpsAction(shortDescription = "list git projects")
    public void listGitProjects() {
        for (NProject nProject : findGitProjects()) {
            // Prints realFolder when it is set, otherwise the declared folder styled as a path.
            NOut.println(NMsg.ofC("%s %s %s", nProject.type, NMsg.ofStyledPrimary6(nProject.id), nProject.realFolder == null ? NMsg.ofStyledPath(nProject.folder) : nProject.realFolder));
        }
    }

    public List<NProject> findGitProjects() {
        // Filtering by GITHUB type leaves every other project type in the registry out of both
        // listing and ID lookup.
        return NOps.of().projects().find(
                new DefaultNProjectFilter().whereProjectType(ProjectType.GITHUB)
        ).stream().collect(Collectors.toList());
    }

    @NOpsAction(shortDescription = "GIT clone or pull for all projects")
    public void scmPull(@NOpsParam("where") ProjectList projects) {
        gitbox.scmPull(new DefaultNProjectFilter().whereProjectList(projects.projects));
    }

    @NOpsAction(shortDescription = "check GIT status for all projects")
    public void scmStatus(@NOpsParam("where") ProjectList projects) {
        gitbox.scmStatus(new DefaultNProjectFilter().whereProjectList(projects.projects));
    }

    @NOpsAction(shortDescription = "push all GIT project")
    public void scmPush(@NOpsParam("where") ProjectList projects) {
        gitbox.scmPush(new DefaultNProjectFilter().whereProjectList(projects.projects));
    }

    public Set<String> findGitProjectIds() {
        // The TreeSet keeps IDs sorted and unique, and projects with null IDs are dropped before
        // collecting.
        Set<String> set = new TreeSet<>(findGitProjects().stream().map(x -> x.getId())
                .filter(x -> x != null).collect(Collectors.toSet()));
        // Tag names from the registry are merged in, so a tag equal to an existing ID appears only
        // once.
        set.addAll(NOps.of().projects().tagsWithAt());
        return set;
    }
}
