/*
 * Caches the value loaded from an item and reloads it only when the item's timestamp, read through
 * lastUpdated, has moved past the one seen at the last load. The state lives in the instance: the
 * first get always loads, and later calls compare instants. ofPath builds one for a path and uses
 * the path's last-modified instant as its timestamp.
 */
package net.obnevex.nops.util;

import java.time.Instant;
import java.util.function.Consumer;
import java.util.function.Function;

import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NAssert;

public class NCacheReloader<T, V> {

    private T item;
    private Function<T, V> loader;
    private Function<T, Instant> lastUpdated;
    private Instant lastUpdatedInstant;
    private V lastLoadedValue;

    private NCacheReloader(T item, Function<T, V> loader, Function<T, Instant> lastUpdated) {
        this.item = item;
        NAssert.requireNamedNonNull(loader, "loader");
        NAssert.requireNamedNonNull(lastUpdated, "lastUpdated");
        this.loader = loader;
        this.lastUpdated = lastUpdated;
    }

    public static <V> NCacheReloader<NPath, V> ofPath(NPath path, Function<NPath, V> loader) {
        return new NCacheReloader<>(path, loader, x -> x.lastModifiedInstant());
    }

    public V get() {
        if (lastUpdatedInstant != null) {
            Instant i = lastUpdated.apply(item);
            // Only a strictly later instant counts: if the first load saw 10:00 and the item still
            // reports 10:00, the cached value is returned, while 10:01 triggers a reload and
            // becomes the new reference.
            if (i.compareTo(lastUpdatedInstant) > 0) {
                lastUpdatedInstant = i;
                lastLoadedValue = loader.apply(item);
            }
            return lastLoadedValue;
        } else {
            lastUpdatedInstant = lastUpdated.apply(item);
            lastLoadedValue = loader.apply(item);
            return lastLoadedValue;
        }
    }

    /**
     * Works like get(), but tells eventLoaded whether this call loaded (true) or served the cache
     * (false); a null consumer is ignored.
     */
    public V get(Consumer<Boolean> eventLoaded) {
        if (lastUpdatedInstant != null) {
            Instant i = lastUpdated.apply(item);
            if (i.compareTo(lastUpdatedInstant) > 0) {
                lastUpdatedInstant = i;
                lastLoadedValue = loader.apply(item);
                if (eventLoaded != null) {
                    eventLoaded.accept(true);
                }
            } else if (eventLoaded != null) {
                eventLoaded.accept(false);
            }
            return lastLoadedValue;
        } else {
            lastUpdatedInstant = lastUpdated.apply(item);
            lastLoadedValue = loader.apply(item);
            if (eventLoaded != null) {
                eventLoaded.accept(true);
            }
            return lastLoadedValue;
        }
    }
}
