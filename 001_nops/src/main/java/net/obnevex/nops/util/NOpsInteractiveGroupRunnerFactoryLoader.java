/*
 * Discovers NOpsInteractiveGroupRunnerFactory services in two stages that share one visited set of
 * class names, so each factory class is handed out only once. The fast stage loads whatever the
 * current Java class loader offers. The slow stage loads the desktop extension dependency and then
 * loads services again, keeping only classes the fast stage did not see. iterator chains both
 * stages.
 */
package net.obnevex.nops.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsInteractiveGroupRunnerFactory;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NServiceLoader;
import net.obnevex.nuts.util.NCollections;
import net.obnevex.nuts.util.NIterator;
import net.obnevex.nuts.util.NIteratorBuilder;

public class NOpsInteractiveGroupRunnerFactoryLoader {

    private boolean loadedDone;
    private List<NOpsInteractiveGroupRunnerFactory> loadedList = new ArrayList<>();
    private List<NOpsInteractiveGroupRunnerFactory> all = new ArrayList<>();
    private Set<String> visited = new HashSet<>();
    private boolean slowLoadedDone;
    private List<NOpsInteractiveGroupRunnerFactory> slowLoadedList = new ArrayList<>();
    /**
     * Set by the fast stage when the desktop extension is already a loaded dependency; the slow
     * stage then skips its extra load.
     */
    private boolean loaded_includesGui;

    public synchronized NIterator<NOpsInteractiveGroupRunnerFactory> iteratorFast() {
        return NIteratorBuilder.ofSupplier(() -> {
            synchronized (this) {
                if (!loadedDone) {
                    NServiceLoader<NOpsInteractiveGroupRunnerFactory> loader = NServiceLoader.of(NOpsInteractiveGroupRunnerFactory.class, null, NOps.of().javaClassloader());
                    for (NOpsInteractiveGroupRunnerFactory f : loader.loadAll(null)) {
                        reg(f, loadedList);
                    }
                    if(NOps.of().nopsClassloader().isLoadedDependency(NOps.DESKTOP_EXTENSION)) {
                        loaded_includesGui=true;
                    }
                    loadedDone = true;
                }
                return loadedList.iterator();
            }
        }, () -> NElement.ofString("loaded")).build();
    }

    public synchronized NIterator<NOpsInteractiveGroupRunnerFactory> iteratorSlow() {
        // Drains the fast iterator first, so that loadedDone, loaded_includesGui and visited are
        // filled before the slow stage runs.
        NCollections.list(iteratorFast());
        return NIteratorBuilder.ofSupplier(() -> {
            synchronized (this) {
                if (!slowLoadedDone&&!loaded_includesGui) {
                    NOps.of().nopsClassloader().loadDependencies(NOps.DESKTOP_EXTENSION.toDependency());
                    NServiceLoader<NOpsInteractiveGroupRunnerFactory> loader = NServiceLoader.of(NOpsInteractiveGroupRunnerFactory.class, null, NOps.of().javaClassloader());
                    for (NOpsInteractiveGroupRunnerFactory f : loader.loadAll(null)) {
                        reg(f, slowLoadedList);
                    }
                }
                // Marked done even when the load was skipped, so later calls return the same list
                // without reloading.
                slowLoadedDone = true;
                return slowLoadedList.iterator();
            }
        }, () -> NElement.ofString("loaded")).build();
    }

    public synchronized Iterator<NOpsInteractiveGroupRunnerFactory> iterator() {
        return NIteratorBuilder.of(iteratorFast()).concat(iteratorSlow()).build();
    }

    private void reg(NOpsInteractiveGroupRunnerFactory f, List<NOpsInteractiveGroupRunnerFactory> list) {
        // Deduplicates by class name across both lists, so of two instances of one class only the
        // first is kept.
        if (visited.add(f.getClass().getName())) {
            list.add(f);
            visited.add(f.getClass().getName());
        }
    }

}
