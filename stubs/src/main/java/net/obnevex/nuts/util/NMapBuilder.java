// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class NMapBuilder<K, V> {
    private final Map<K, V> map;

    private NMapBuilder(Map<K, V> map) { this.map = map; }

    /** Raw on purpose: build() then converts to any Map type at the call site. */
    @SuppressWarnings("rawtypes")
    public static NMapBuilder ofLinked() { return new NMapBuilder<>(new LinkedHashMap<>()); }

    public NMapBuilder<K, V> put(K k, V v) {
        map.put(k, v);
        return this;
    }

    public Map<K, V> build() { return new LinkedHashMap<>(map); }
}
