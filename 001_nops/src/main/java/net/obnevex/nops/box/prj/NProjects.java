/*
 * Holds the declared projects and builds the full project list on demand by asking each supporting
 * project extension to load sub projects of each declared project. Selection goes through find,
 * which first rejects unknown names when given a DefaultNProjectFilter. The version, format and
 * build operations then pass each extension only the projects it supports. Extensions are read
 * from the NOps configuration at each call, and all() rebuilds its list on every call instead of
 * caching it.
 */
package net.obnevex.nops.box.prj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.obnevex.nops.NOps;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.model.ProjectType;
import net.obnevex.nops.model.TransactionalContext;
import net.obnevex.nops.spi.NOpsProjectExtension;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NStringUtils;

/**
 * the projects of the config, and those that the project extensions find in their folders
 */
public class NProjects {
    private final List<NProject> declared = new ArrayList<>();
    /**
     * Non-null only while all() is building its list, and then it is that same list being filled.
     */
    private List<NProject> loading;

    public static String uniformTag(String tag) {
        String t = NStringUtils.trim(tag).toLowerCase();
        return t.startsWith("@") ? t.substring(1) : t;
    }

    /**
     * Copies the given projects, so later changes to the caller's list are not seen; a null list
     * throws after the old list was already cleared.
     */
    public void setDeclared(List<NProject> projects) {
        declared.clear();
        declared.addAll(projects);
    }

    /**
     * Builds a new list on each call: the declared projects followed by the sub projects that
     * supporting extensions load for each of them. It is synchronized and Java monitors are
     * reentrant, so a nested call from an extension on the same thread gets the partial list while
     * other threads wait.
     */
    public synchronized List<NProject> all() {
        if (loading != null) {
            // an extension looking up projects while it loads sub projects
            return loading;
        }
        List<NProject> all = new ArrayList<>(declared);
        loading = all;
        try {
            // Only declared projects are expanded; loaded sub projects are not passed back to the
            // extensions.
            for (NProject p : declared) {
                for (NOpsProjectExtension e : extensions(p)) {
                    for (NProject sub : e.loadProjects(p)) {
                        // Compares by identity, not equals: the same object returned twice is
                        // added once, while equal but distinct objects are both added.
                        if (all.stream().noneMatch(x -> x == sub)) {
                            // A null id is filled in on the sub project itself from the artifact
                            // id the extension resolves, and stays null when none is found.
                            if (sub.id == null) {
                                sub.id = e.resolveId(sub).map(NId::getArtifactId).orNull();
                            }
                            all.add(sub);
                        }
                    }
                }
            }
        } finally {
            // Cleared in finally so that a failing extension does not leave later calls returning
            // a stale partial list.
            loading = null;
        }
        return all;
    }

    public List<NProject> find(NProjectFilter filter) {
        return find(all(), filter);
    }

    private static List<NProject> find(List<NProject> all, NProjectFilter filter) {
        // Only DefaultNProjectFilter can report unknown names; e.g. whereProjects with @web and no
        // project tagged web throws before any filtering, while other filters just return what
        // they accept.
        if (filter instanceof DefaultNProjectFilter) {
            List<String> unknown = ((DefaultNProjectFilter) filter).findUnknownNames(all);
            if (!unknown.isEmpty()) {
                throw new NIllegalArgumentException(NMsg.ofC("unknown projects %s", unknown));
            }
        }
        return all.stream().filter(filter::acceptProject).collect(Collectors.toList());
    }

    public Collection<String> tagsWithAt() {
        // Reads only the declared projects' tags, as stored, and returns them sorted and unique
        // with @ added in front.
        return declared.stream().flatMap(x -> x.tags.stream()).map(x -> "@" + x).collect(Collectors.toCollection(TreeSet::new));
    }

    public String[] findIdsArrayByType(ProjectType type) {
        // Ids can be null for sub projects whose id could not be resolved.
        return find(new DefaultNProjectFilter().whereProjectType(type)).stream().map(x -> x.id).toArray(String[]::new);
    }

    public List<NProject> findProjectsByRealFolder(NPath folder) {
        return all().stream().filter(x -> folder.equals(x.getRealFolder())).collect(Collectors.toList());
    }

    /**
     * @return the declared projects whose folder is or holds the given folder
     */
    public List<NProject> findTopLevelProjectsByRealFolder(NPath folder) {
        // Only declared projects with a folder are checked; a project at /src matches the folder
        // /src/app through NPath.startsWith.
        return declared.stream().filter(x -> x.getRealFolder() != null && folder.startsWith(x.getRealFolder())).collect(Collectors.toList());
    }

    public List<ProjectVersionUsage> findOutdatedMavenVersions(NProjectFilter filter) {
        List<NProject> all = all();
        // A single all() result serves both for selection and as the full set, so both lists the
        // extensions receive come from the same load.
        List<NProject> selected = find(all, filter);
        List<ProjectVersionUsage> result = new ArrayList<>();
        // Each extension receives only the projects it supports from both lists, and the results
        // are concatenated in extension order.
        for (NOpsProjectExtension e : extensions()) {
            result.addAll(e.findOutdatedVersions(supported(selected, e), supported(all, e)));
        }
        return result;
    }

    public List<ProjectVersionUsage> findProjectVersions(NProjectFilter filter) {
        List<NProject> all = all();
        List<NProject> selected = find(all, filter);
        List<ProjectVersionUsage> result = new ArrayList<>();
        for (NOpsProjectExtension e : extensions()) {
            result.addAll(e.findUsedVersions(supported(selected, e), supported(all, e)));
        }
        return result;
    }

    public void formatProject(NProjectFilter filter) {
        for (NProject p : find(filter)) {
            for (NOpsProjectExtension e : extensions(p)) {
                e.formatProject(p);
            }
        }
    }

    /**
     * @param scope the projects whose references are updated, null for all
     */
    public TransactionalContext changeProjectVersions(NProjectFilter filter, NProjectFilter scope, Function<NId, NVersion> self, Function<NId, NVersion> dependents, TransactionalContext context) {
        List<NProject> projects = all();
        // scope narrows the set passed to the extensions as all projects, and filter picks the
        // projects processed. Both are resolved before any extension runs, so an unknown name
        // throws before any extension is called.
        List<NProject> all = scope == null ? projects : find(projects, scope);
        for (NProject p : find(projects, filter)) {
            for (NOpsProjectExtension e : extensions(p)) {
                e.changeProjectVersions(p, self, dependents, all, context);
            }
        }
        return context;
    }

    /**
     * @param incPosition the version number to increment first (see NVersionUpdaterUtils.ofIncVersionUpdater), none when negative
     */
    public TransactionalContext markProjectVersionAsSnapshot(NProjectFilter filter, NProjectFilter scope, int incPosition, TransactionalContext context) {
        Function<NId, NVersion> snapshot = NVersionUpdaterUtils.ofSnapshotVersionUpdater();
        // Any negative value means no increment, so -1 here does not mean the last number as it
        // does in ofIncVersionUpdater; e.g. 1.2.3 with incPosition 2 becomes 1.2.4 and then
        // 1.2.4-SNAPSHOT.
        Function<NId, NVersion> self = incPosition < 0 ? snapshot
                : NVersionUpdaterUtils.ofIncVersionUpdater(incPosition).andThen(v -> NVersion.of(v + "-SNAPSHOT"));
        return changeProjectVersions(filter, scope, self, snapshot, context);
    }

    public TransactionalContext unmarkProjectVersionAsSnapshot(NProjectFilter filter, NProjectFilter scope, TransactionalContext context) {
        return changeProjectVersions(filter, scope, NVersionUpdaterUtils.ofUnsnapshotVersionUpdater(), NVersionUpdaterUtils.ofSnapshotVersionUpdater(), context);
    }

    public TransactionalContext incProjectVersions(NProjectFilter filter, NProjectFilter scope, int position, TransactionalContext context) {
        // The selected projects' own versions are incremented, e.g. 1.2.3 at position 1 gives
        // 1.3.3.
        return changeProjectVersions(filter, scope, NVersionUpdaterUtils.ofIncVersionUpdater(position), NVersionUpdaterUtils.ofSnapshotVersionUpdater(), context);
    }

    public int build(NProjectFilter filter) {
        List<NProject> selected = find(filter);
        int count = 0;
        for (NOpsProjectExtension e : extensions()) {
            // Each extension first narrows its supported projects through resolveBuildable and
            // then builds them; the counts it returns are summed.
            count += e.build(e.resolveBuildable(supported(selected, e)), false, true);
        }
        return count;
    }

    public int cleanBuild(NProjectFilter filter) {
        List<NProject> selected = find(filter);
        int count = 0;
        for (NOpsProjectExtension e : extensions()) {
            // Unlike build, there is no resolveBuildable step, and the two flags are passed the
            // other way round.
            count += e.build(supported(selected, e), true, false);
        }
        return count;
    }

    private List<NOpsProjectExtension> extensions() {
        return NOps.of().conf().getProjectExtensions();
    }

    private List<NOpsProjectExtension> extensions(NProject p) {
        // Keeps the configured order, so extensions act on a project in the order they are
        // configured.
        return extensions().stream().filter(e -> e.isSupportedProject(p)).collect(Collectors.toList());
    }

    private static List<NProject> supported(List<NProject> projects, NOpsProjectExtension e) {
        return projects.stream().filter(e::isSupportedProject).collect(Collectors.toList());
    }
}
