/*
 * Keeps a registry of opset definitions found through service loading, indexed both by exact name
 * and by a normalized key, and feeds newly found modules and project extensions into the shared
 * NOps instance. The first listing or lookup triggers one scan of the Java class loader. Library
 * ids queued with deferredLoadServicesById are resolved later through NSearch, their runnable
 * dependencies are handed to the nops class loader, and the same scan runs again to pick up what
 * they bring. Listings and lookups drain that queue before answering, so callers see opsets from
 * every queued library. Each scan registers only implementation classes it has not seen before,
 * and registered listeners hear about each opset added.
 */
package net.obnevex.nops;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.obnevex.nops.api.NOpset;
import net.obnevex.nops.api.NOpsetDef;
import net.obnevex.nops.spi.NOpsProjectExtension;
import net.obnevex.nops.spi.NopsModule;
import net.obnevex.nops.util.NOpsUtils;
import net.obnevex.nuts.artifact.NDependency;
import net.obnevex.nuts.artifact.NDependencyFilters;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.command.NSearch;
import net.obnevex.nuts.io.NErr;
import net.obnevex.nuts.io.NServiceLoader;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.log.NMsgIntent;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NChronometer;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.nuts.util.NScoredValue;

public class NOpsets {

    /**
     * Queue of library ids waiting to be loaded. A LinkedHashSet keeps insertion order, so
     * single-step processing takes the oldest entry, and equal entries (same id and demo flag) are
     * stored once. The set also serves as the lock for queue changes.
     */
    private final Set<DeferredLoadServicesById> deferredLoadServicesById = new LinkedHashSet<>();
    /**
     * Long names of ids already passed through loadServicesById; an id whose long name is present
     * is skipped on later requests.
     */
    private Set<String> loadedIds = new HashSet<>();
    /**
     * Implementation class names already seen by a scan. They are recorded before the demo check,
     * so a demo opset skipped by one scan is not registered by a later one either.
     */
    private Set<String> opsetClassNames = new HashSet<>();

    /**
     * Opsets by exact name; the first definition registered for a name stays. Its lock also guards
     * opsetsUniform, since both maps are written together under it.
     */
    private final Map<String, NOpsetDef> opsets = new HashMap<>();
    /**
     * Same definitions keyed by NOpsUtils.keyOf of the name, used by getOpset as a fallback. It is
     * written only when a name is new, so when two distinct names share a key, the later one
     * replaces the earlier here.
     */
    private final Map<String, NOpsetDef> opsetsUniform = new HashMap<>();
    private List<NOpsetLoadListener> listeners = new ArrayList<>();
    /**
     * Set once the initial context scan has run; the demo flag of that first call decides whether
     * demo opsets from it are kept.
     */
    private boolean loaded = false;

    /**
     * Queue entry pairing a library id with whether its demo opsets should be kept. Equality
     * covers both fields, so the same id queued with different flags yields two entries.
     */
    public class DeferredLoadServicesById {

        private String id;
        private boolean loadDemo;

        public DeferredLoadServicesById(String id, boolean loadDemo) {
            this.id = id;
            this.loadDemo = loadDemo;
        }

        public String getId() {
            return id;
        }

        public boolean isLoadDemo() {
            return loadDemo;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            DeferredLoadServicesById that = (DeferredLoadServicesById) o;
            return loadDemo == that.loadDemo && Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, loadDemo);
        }
    }


    /**
     * Callback invoked once for each opset definition newly added by a scan, after it is in both
     * maps and outside their lock.
     */
    public interface NOpsetLoadListener {

        void onLoadOpset(NOpsetDef def);
    }

    public void addLoadListener(NOpsetLoadListener listener) {
        this.listeners.add(listener);
    }

    public void removeLoadListener(NOpsetLoadListener listener) {
        this.listeners.remove(listener);
    }

    public NOpsets ensureLoaded(boolean loadDemo) {

        return ensureLoaded(null, loadDemo);
    }

    /**
     * When outLoadedOpsets is given, it receives the definitions added by the first scan, which
     * lets loadServicesById report them; on later calls nothing is added to it.
     */
    private NOpsets ensureLoaded(List<NOpsetDef> outLoadedOpsets, boolean loadDemo) {
        if (!loaded) {
            List<NOpsetDef> reloaded = reloadServices(loadDemo);
            if (outLoadedOpsets != null) {
                outLoadedOpsets.addAll(reloaded);
            }
            // loaded is set only after the scan returns, so if the scan throws, the next call
            // scans again.
            loaded = true;
        }
        return this;
    }

    public void deferredLoadServicesById(String id, boolean loadDemo) {
        synchronized (deferredLoadServicesById) {
            deferredLoadServicesById.add(new DeferredLoadServicesById(id, loadDemo));
        }
    }

    public boolean hasDeferredLoadServicesById(){
        return !deferredLoadServicesById.isEmpty();
    }
    /**
     * Takes queued ids off the queue and loads each through loadServicesById: all of them when all
     * is true, otherwise just the oldest. A failing id is logged and dropped; with failFast the
     * exception is rethrown after removal, which also skips the module config reload. Returns true
     * when at least one load added a new opset, so two ids adding 0 and 3 opsets yield true.
     */
    public boolean processIncrementDeferredLoadServicesById(boolean all, boolean failFast) {
        boolean some = false;
        synchronized (deferredLoadServicesById) {
            if (!deferredLoadServicesById.isEmpty()) {
                Iterator<DeferredLoadServicesById> it = deferredLoadServicesById.iterator();
                if (all) {
                    while (it.hasNext()) {
                        DeferredLoadServicesById deferred = it.next();
                        it.remove();
                        try {
                            some |= !loadServicesById(deferred.id, deferred.loadDemo).isEmpty();
                        } catch (RuntimeException ex) {
                            NLog.ofScoped(getClass()).log(NMsg.ofC("error loading %s : %s", deferred.id, ex).asFineFail(ex));
                            if (failFast) {
                                throw ex;
                            }
                        }
                    }
                } else {
                    if (it.hasNext()) {
                        DeferredLoadServicesById deferred = it.next();
                        it.remove();
                        try {
                            some |= !loadServicesById(deferred.id, deferred.loadDemo).isEmpty();
                        } catch (RuntimeException ex) {
                            NLog.ofScoped(getClass()).log(NMsg.ofC("error loading %s : %s", deferred.id, ex).asFineFail(ex));
                            if (failFast) {
                                throw ex;
                            }
                        }
                    }
                }
                // Module configuration is reloaded once per call whenever the queue was non-empty
                // on entry, even if every load failed.
                NOps.of().conf().reloadModuleConfig();
            }
        }
        return some;
    }

    /**
     * Runs the initial scan if needed. Then, for each id parsed from the trimmed string and not
     * loaded before, it resolves the id, hands its runnable dependencies to the nops class loader
     * and rescans. Returns the definitions added by the initial scan (if it ran here) followed by
     * those from each library; a null id only triggers the initial scan.
     */
    public List<NOpsetDef> loadServicesById(String id, boolean loadDemo) {
        List<NOpsetDef> loaded = new ArrayList<>();
        ensureLoaded(loaded, loadDemo);
        if (id != null) {
            List<NId> requestedIds = NId.ofList(id.trim());
            for (NId nId : requestedIds) {
                // The long name is recorded before resolving, so an id listed twice in one string
                // is resolved once.
                if (loadedIds.add(nId.longName())) {

                    NChronometer chrono = NChronometer.of();

                    NLog.ofScoped(getClass()).log(
                            NMsg.ofC("loading opset library %s...", nId)
                                    .withIntent(NMsgIntent.INIT)
                                    .withLevel(Level.CONFIG)
                    );
                    // Resolved ids with runnable dependencies inlined; used only for the not-found
                    // check and the jar count in the log.
                    List<NId> libs = NSearch.of(nId)
                            .dependencyFilter(NDependencyFilters.of().byRunnable())
                            .distinct(true)
                            .inlineDependencies(true)
                            .latest(true)
                            .getResultIds()
                            .toList();
                    NSearch.of(nId)
                            .dependencyFilter(NDependencyFilters.of().byRunnable())
                            .distinct(true)
                            .latest(true).getResultDefinitions().toList();
                    if (libs.size() == 0) {
                        throw new NIllegalArgumentException(NMsg.ofC("not found %s", id)
                                .withIntent(NMsgIntent.INIT)
                                .withLevel(Level.SEVERE));
                    }

                    // The runnable dependencies of the id are loaded into the nops class loader
                    // before the rescan below.
                    NOps.of().nopsClassloader().loadDependencies(NSearch.of(nId)
                            .dependencyFilter(NDependencyFilters.of().byRunnable())
                            .distinct(true)
                            .latest(true)
                            .getResultIds()
                            .map(x -> x.toDependency())
                            .toArray(NDependency[]::new)
                    );
                    // ignoreLog is true because this method logs its own start and end lines,
                    // including the jar count.
                    List<NOpsetDef> ret = reloadServices(nId.toString(), NOps.of().nopsClassloader().asClassLoader(), chrono, true, loadDemo);
                    chrono.stop();

                    // Plurals follow the counts: with 1 jar and 3 opsets the message reads "1 jar,
                    // 3 opsets", followed by the opset names in lower kebab case.
                    NLog.ofScoped(getClass()).log(
                            NMsg.ofC("loaded  opset library %s in %s . " +
                                            "Detected %s jar%s, "
                                            + "%s opset%s : %s"
                                    ,
                                    nId,
                                    chrono.stop(),

                                    libs.size(),
                                    libs.size() == 1 ? "" : "s",

                                    ret.size(),
                                    ret.size() == 1 ? "" : "s",
                                    ret.stream().map(x -> NNameFormat.LOWER_KEBAB_CASE.format(x.getName())).collect(Collectors.toList())
                            )
                                    .asDebug()
                                    .withIntent(NMsgIntent.SUCCESS)
                    );
                    loaded.addAll(ret);
                }
            }
        }
        return loaded;
    }

    /**
     * Initial scan, labeled "context" in the log, with a fresh chronometer.
     */
    public List<NOpsetDef> reloadServices(boolean loadDemo) {
        return reloadServices("context", null, null, false, loadDemo);
    }

    /**
     * Scans service providers for modules, opsets and project extensions through
     * NOps.of().javaClassloader(), registers only what is new, and returns the opset definitions
     * added by this call. Modules are collected first but registered last, after opsets and
     * extensions; each one gets onLoadModule, followed by a config reload for that module.
     */
    public List<NOpsetDef> reloadServices(String source, ClassLoader cl, NChronometer chrono, boolean ignoreLog, boolean loadDemo) {
        if (chrono == null) {
            chrono = NChronometer.of();
        }
        if (!ignoreLog) {
            NLog.ofScoped(getClass()).log(
                    NMsg.ofC("loading opset library from %s...", source)
                            .withIntent(NMsgIntent.INIT)
                            .withLevel(Level.CONFIG)
            );
        }
        List<NopsModule> newModules = new ArrayList<>();
        for (NScoredValue<NopsModule> scoredModule : NServiceLoader.of(NopsModule.class,
                null, NOps.of().javaClassloader()
        ).loadScoredValues(null)) {
            // A module counts as new when neither the registered modules nor the ones already
            // picked in this scan have the same implementation class name.
            if (
                    NOps.of().modules().stream().noneMatch(x -> x.getClass().getName().equals(scoredModule.implType().getName()))
                            && newModules.stream().noneMatch(x -> x.getClass().getName().equals(scoredModule.implType().getName()))
            ) {
                newModules.add(scoredModule.value());
            }
        }
        List<NOpsetDef> ret = new ArrayList<>();
        for (NScoredValue<NOpset> scoredOpset : NServiceLoader.of(NOpset.class,
                null, NOps.of().javaClassloader()
        ).loadScoredValues(null)) {
            if (
                    !opsetClassNames.contains(scoredOpset.implType().getName())
            ) {
                opsetClassNames.add(scoredOpset.implType().getName());
                NOpset nOpset = scoredOpset.value();
                NOpsetDef opsetDef = NOpsetDef.of(nOpset);
                // Skipped demo opsets are not added to ret, and listeners are not told about them.
                if (opsetDef.isDemo() && ! loadDemo){
                    continue;
                }
                boolean added = false;
                synchronized (opsets) {
                    // The first definition per name wins. A later one with a different
                    // implementation class is reported on the error stream and not registered.
                    if (!opsets.containsKey(opsetDef.getName())) {
                        added = true;
                        opsets.put(opsetDef.getName(), opsetDef);
                        opsetsUniform.put(NOpsUtils.keyOf(opsetDef.getName()), opsetDef);
                    } else {
                        NOpsetDef old = opsets.get(opsetDef.getName());
                        if (!old.rawOpset().getClass().getName().equals(nOpset.getClass().getName())) {
                            NErr.println(NMsg.ofC(
                                    "nOpset %s clashes with %s with same name %s",
                                    NMsg.ofStyledKeyword(old.rawOpset().getClass().getName()),
                                    NMsg.ofStyledKeyword(nOpset.getClass().getName()),
                                    NMsg.ofStyledError(opsetDef.getName())
                            ));
                        }
                    }
                }
                // Listeners run outside the opsets lock, and only for definitions that were
                // actually added.
                if (added) {
                    ret.add(opsetDef);
                    for (NOpsetLoadListener listener : listeners) {
                        listener.onLoadOpset(opsetDef);
                    }
                }
            }
        }

        for (NScoredValue<NOpsProjectExtension> scoredExtension : NServiceLoader.of(NOpsProjectExtension.class,
                null, NOps.of().javaClassloader()
        ).loadScoredValues(null)) {
            // Extensions are deduplicated by implementation class name against those already in
            // the configuration.
            if (
                    NOps.of().conf().getProjectExtensions().stream().noneMatch(x -> x.getClass().getName().equals(scoredExtension.implType().getName()))
            ) {
                NOps.of().conf().getProjectExtensions().add(scoredExtension.value());
            }
        }

        for (NopsModule m : newModules) {
            NOps.of().modules().add(m);
            m.onLoadModule();
            NOps.of().conf().reloadModuleConfig(m);
        }

        if (!ignoreLog) {
            NLog.ofScoped(getClass()).log(
                    NMsg.ofC("loaded  opset library %s in %s . " +
                                    "Detected %s opset%s : %s"
                            ,
                            source,
                            chrono.stop(),
                            ret.size(),
                            ret.size() == 1 ? "" : "s",
                            ret.stream().map(x -> NNameFormat.LOWER_KEBAB_CASE.format(x.getName())).collect(Collectors.toList())
                    )
                            .asDebug()
                            .withIntent(NMsgIntent.SUCCESS)
            );
        }
        return ret;
    }

    /**
     * looks up an opset by its exact name, then by its normalized key,
     * processing deferred libraries while it is not found.
     *
     * @param name opset name
     * @return required opset
     */
    public NOptional<NOpsetDef> getOpset(String name) {
        NOpsetDef found ;
        // Ensures the initial scan ran and drains the deferred queue; demo opsets are kept only
        // when the configuration enables demos.
        opsets(NOps.of().conf().isEnableDemo());
        synchronized (opsets) {
             found = opsets.get(name);
            if (found != null) {
                return NOptional.of(found);
            }
            found = opsetsUniform.get(NOpsUtils.keyOf(name));
            if (found != null) {
                return NOptional.of(found);
            }
        }
        // Ids queued after the drain above are loaded one at a time, with a check after each, so
        // loading stops as soon as the opset appears.
        while (hasDeferredLoadServicesById()) {
            processIncrementDeferredLoadServicesById(false, false);
            synchronized (opsets) {
                 found = opsets.get(name);
                if (found != null) {
                    return NOptional.of(found);
                }
                found = opsetsUniform.get(NOpsUtils.keyOf(name));
                if (found != null) {
                    return NOptional.of(found);
                }
            }
        }
        // found is null here; the name text describes the missing value.
        return NOptional.ofNamed(found,
                "opset named " + name
        );
    }

    /**
     * Runs the initial scan on first use, then returns the current definitions, including demo
     * ones only when includeDemo is true.
     */
    public NOpsetDef[] opsets(boolean includeDemo) {
        this.ensureLoaded(includeDemo);
        return loadedOpsets(includeDemo);
    }

    /**
     * Drains the whole deferred queue before filtering, so the result reflects every queued
     * library; the array is a new snapshot taken under the opsets lock.
     */
    public NOpsetDef[] loadedOpsets(boolean includeDemo) {
        synchronized (opsets) {
            return getNoDeferOpsets().values().stream()
                    .filter(x -> includeDemo || !x.isDemo())
                    .toArray(NOpsetDef[]::new);
        }
    }

    /**
     * Loads all queued ids without failFast, so a failing library is logged and skipped rather
     * than aborting the listing.
     */
    private Map<String, NOpsetDef> getNoDeferOpsets() {
        processIncrementDeferredLoadServicesById(true, false);
        return opsets;
    }
}
