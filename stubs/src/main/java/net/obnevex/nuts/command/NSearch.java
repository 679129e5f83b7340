// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.obnevex.nuts.artifact.NDependency;
import net.obnevex.nuts.artifact.NDependencyFilter;
import net.obnevex.nuts.artifact.NDependencyFilters;
import net.obnevex.nuts.artifact.NDescriptor;
import net.obnevex.nuts.artifact.NDescriptorParser;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NStream;

/**
 * Finds artifacts in the local Maven repository: the folder given by the system property
 * "nuts.repository", else the environment variable NUTS_REPOSITORY, else ~/.m2/repository.
 * Nothing is downloaded: an artifact that is not there is simply not in the result.
 */
public class NSearch {
    private final List<NId> ids;
    private NDependencyFilter dependencyFilter = NDependencyFilters.of().byRunnable();
    private boolean distinct;
    private boolean inlineDependencies;
    private boolean latest;

    private NSearch(List<NId> ids) {
        this.ids = ids;
    }

    public static NSearch of(NId id) {
        return new NSearch(List.of(id));
    }

    /** ids separated by commas, semicolons or spaces */
    public static NSearch of(String ids) {
        return new NSearch(NId.ofList(ids));
    }

    public static Path repository() {
        String s = System.getProperty("nuts.repository", System.getenv("NUTS_REPOSITORY"));
        return s == null || s.isBlank() ? Paths.get(System.getProperty("user.home"), ".m2", "repository") : Paths.get(s);
    }

    /** The file group/artifact/version/artifact-version[-classifier].ext of the local repository (classifier for jars only). */
    public static Path repositoryFile(NId id, String ext) {
        String c = id.getClassifier() == null || !ext.equals("jar") ? "" : "-" + id.getClassifier();
        return folder(id).resolve(id.getVersion().toString()).resolve(id.getArtifactId() + "-" + id.getVersion() + c + "." + ext);
    }

    private static Path folder(NId id) {
        return repository().resolve(id.getGroupId().replace('.', '/')).resolve(id.getArtifactId());
    }

    /** Which dependencies inlineDependencies follows (default: byRunnable). */
    public NSearch dependencyFilter(NDependencyFilter filter) {
        this.dependencyFilter = filter;
        return this;
    }

    /** One result per group:artifact (the nearest one); else one per version. */
    public NSearch distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    /** Adds the transitive dependencies, read from the poms, after the ids themselves. */
    public NSearch inlineDependencies(boolean inlineDependencies) {
        this.inlineDependencies = inlineDependencies;
        return this;
    }

    /** For an id without version (or with a range), keeps the latest version present instead of all. */
    public NSearch latest(boolean latest) {
        this.latest = latest;
        return this;
    }

    public NStream<NId> getResultIds() {
        return NStream.ofIterator(search().stream().map(NDefinition::getId).iterator());
    }

    public NStream<NDefinition> getResultDefinitions() {
        return NStream.ofIterator(search().iterator());
    }

    private List<NDefinition> search() {
        List<NDefinition> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Deque<Object[]> queue = new ArrayDeque<>();
        for (NId id : ids) {
            versions(id, latest).forEach(v -> queue.add(new Object[]{v, Set.of()}));
        }
        while (!queue.isEmpty()) {
            Object[] e = queue.poll();
            NId id = (NId) e[0];
            @SuppressWarnings("unchecked")
            Set<String> exclusions = (Set<String>) e[1];
            if (!seen.add(distinct ? id.getShortName() + "?" + id.getClassifier() : id.toString())) {
                continue;
            }
            Path jar = repositoryFile(id, "jar");
            result.add(new NDefinition(id, Files.isRegularFile(jar) ? NPath.of(jar.toString()) : null));
            if (!inlineDependencies) {
                continue;
            }
            for (NDescriptor d = NDescriptorParser.of().parse(NPath.of(repositoryFile(id, "pom").toString())).orNull(); d != null; d = d.parentDescriptor()) {
                for (NDependency dep : d.getDependencies()) {
                    if (dependencyFilter.acceptDependency(dep) && !excluded(dep, exclusions)) {
                        Set<String> x = new HashSet<>(exclusions);
                        x.addAll(dep.getExclusions());
                        versions(dep.toId(), true).forEach(v -> queue.add(new Object[]{v, x}));
                    }
                }
            }
        }
        return result;
    }

    private static boolean excluded(NDependency d, Set<String> exclusions) {
        return exclusions.contains(d.getShortName()) || exclusions.contains(d.getGroupId() + ":*") || exclusions.contains("*:*");
    }

    /** The versions of id present in the repository (with a pom or a jar), oldest first, or the latest only. */
    private static List<NId> versions(NId id, boolean latest) {
        List<NId> found = List.of(id);
        if (!id.getVersion().isSingleValue()) {
            try (Stream<Path> s = Files.list(folder(id))) {
                found = s.map(p -> NId.of(id.getShortName() + "#" + p.getFileName() + (id.getClassifier() == null ? "" : "?classifier=" + id.getClassifier())))
                        .filter(x -> id.getVersion().filter().acceptVersion(x.getVersion()))
                        .collect(Collectors.toList());
            } catch (IOException e) {
                return List.of();
            }
        }
        List<NId> r = found.stream().filter(x -> Files.isRegularFile(repositoryFile(x, "pom")) || Files.isRegularFile(repositoryFile(x, "jar")))
                .sorted((a, b) -> a.getVersion().compareTo(b.getVersion()))
                .collect(Collectors.toList());
        return latest && r.size() > 1 ? r.subList(r.size() - 1, r.size()) : r;
    }
}
