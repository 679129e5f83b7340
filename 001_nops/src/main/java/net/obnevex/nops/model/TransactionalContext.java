/*
 * Groups pending changes by type, so that each participant appears once and all are applied by a
 * single commit.
 */
package net.obnevex.nops.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * collects changes, one item per type, that are applied together on commit
 */
public class TransactionalContext {
    private final Map<Class<?>, TransactionalItem> items = new LinkedHashMap<>();

    public interface TransactionalItem {
        void commit();
    }

    /**
     * the supplier runs only on the first request for a type, and later requests get the same
     * item; commit runs the items in first-request order.
     */
    public <T extends TransactionalItem> T get(Class<T> type, Supplier<T> supplier) {
        return type.cast(items.computeIfAbsent(type, k -> supplier.get()));
    }

    public void commit() {
        for (TransactionalItem item : items.values()) {
            item.commit();
        }
    }
}
