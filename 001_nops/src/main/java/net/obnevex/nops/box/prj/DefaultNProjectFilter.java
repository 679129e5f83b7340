/*
 * Builds a project selection through chained where calls and tests each project against every
 * criterion that was set; an unset criterion passes everything. The id lists match a project by
 * its id or, for names starting with @, by tag. The project-list criterion also accepts a project
 * when one of its ancestors matches. findUnknownNames lets callers reject names that match no
 * project before filtering.
 */
package net.obnevex.nops.box.prj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obnevex.nops.model.NProject;
import net.obnevex.nops.model.ProjectKind;
import net.obnevex.nops.model.ProjectType;

/**
 * filter on project fields; a null or empty list accepts every project
 */
public class DefaultNProjectFilter implements NProjectFilter {
    private List<String> projectList;
    private List<String> projects;
    private ProjectType type;
    private ProjectKind kind;
    /**
     * Boxed so that null can mean no condition on root compilation.
     */
    private Boolean rootCompilable;

    /**
     * @param projectList ids or @tags, also matching the sub projects of those
     */
    public DefaultNProjectFilter whereProjectList(String[] projectList) {
        this.projectList = toList(projectList);
        return this;
    }

    /**
     * @param projects ids or @tags
     */
    public DefaultNProjectFilter whereProjects(String[] projects) {
        this.projects = toList(projects);
        return this;
    }

    public DefaultNProjectFilter whereProjectType(ProjectType type) {
        this.type = type;
        return this;
    }

    public DefaultNProjectFilter whereKind(ProjectKind kind) {
        this.kind = kind;
        return this;
    }

    public DefaultNProjectFilter whereRootCompilable(boolean rootCompilable) {
        this.rootCompilable = rootCompilable;
        return this;
    }

    @Override
    public boolean acceptProject(NProject p) {
        // Every criterion that is set must hold; e.g. with only type set and both lists null, the
        // type alone decides.
        return (type == null || type == p.type)
                && (kind == null || kind == p.kind)
                && (rootCompilable == null || rootCompilable == p.compileRootEnabled)
                && (projects == null || projects.stream().anyMatch(x -> matches(x, p)))
                && (projectList == null || projectList.stream().anyMatch(x -> matchesRecursive(x, p)));
    }

    /**
     * @return the names of the project list that match none of the given projects
     */
    public List<String> findUnknownNames(List<NProject> all) {
        List<String> unknown = new ArrayList<>();
        // Names from both lists are checked, the project list first, each against every project
        // and its ancestors; a name present in both lists is reported twice.
        for (List<String> names : Arrays.asList(projectList, projects)) {
            if (names != null) {
                for (String name : names) {
                    if (all.stream().noneMatch(p -> matchesRecursive(name, p))) {
                        unknown.add(name);
                    }
                }
            }
        }
        return unknown;
    }

    private static boolean matchesRecursive(String name, NProject p) {
        // Follows parentProject links upward from p, so a name that matches a parent also matches
        // each of that parent's sub projects.
        for (NProject q = p; q != null; q = q.parentProject) {
            if (matches(name, q)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String name, NProject p) {
        // The tag is passed through uniformTag first, so @Core matches a project whose tags hold
        // core.
        return name.equals(p.id) || name.startsWith("@") && p.tags.contains(NProjects.uniformTag(name));
    }

    private static List<String> toList(String[] names) {
        // Null stands for no condition. An empty array, or one holding only blank names, therefore
        // removes the criterion instead of matching nothing.
        if (names == null || names.length == 0) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (String name : names) {
            if (name != null && !name.trim().isEmpty()) {
                list.add(name.trim());
            }
        }
        return list.isEmpty() ? null : list;
    }
}
