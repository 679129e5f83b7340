// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.core;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.obnevex.nuts.artifact.NDependency;
import net.obnevex.nuts.artifact.NDependencyFilters;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.command.NDefinition;
import net.obnevex.nuts.command.NSearch;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;

/** A class loader to which the jars of dependencies (and of their runtime dependencies) can be added. */
public class NMutableClassLoader extends URLClassLoader {
    private final Set<String> loaded = new HashSet<>();

    private NMutableClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    public static NMutableClassLoader of(ClassLoader parent) {
        return new NMutableClassLoader(parent);
    }

    public ClassLoader asClassLoader() {
        return this;
    }

    /**
     * Finds each dependency with NSearch (latest version when it has none) and adds its jar and those
     * of its runtime dependencies.
     * @return true when a jar was added
     * @throws NIllegalArgumentException when a dependency is not in the repository
     */
    public synchronized boolean loadDependencies(NDependency... dependencies) {
        boolean added = false;
        for (NDependency d : dependencies) {
            if (loaded.contains(d.toId().longName())) {
                continue;
            }
            List<NDefinition> defs = NSearch.of(d.toId()).latest(true).distinct(true).inlineDependencies(true)
                    .dependencyFilter(NDependencyFilters.of().byRunnable()).getResultDefinitions().toList();
            if (defs.isEmpty()) {
                throw new NIllegalArgumentException(NMsg.ofC("dependency not found: %s", d));
            }
            for (NDefinition def : defs) {
                if (loaded.add(def.getId().longName()) && def.getContent() != null) {
                    try {
                        addURL(Paths.get(def.getContent().toString()).toUri().toURL());
                    } catch (MalformedURLException e) {
                        throw new NIllegalArgumentException(NMsg.ofC("invalid jar path %s", def.getContent()), e);
                    }
                    added = true;
                }
                loaded.add(def.getId().getShortName());
            }
        }
        return added;
    }

    /** Whether the artifact was added (any version when the id has none). */
    public synchronized boolean isLoadedDependency(NId id) {
        return loaded.contains(id.longName());
    }
}
