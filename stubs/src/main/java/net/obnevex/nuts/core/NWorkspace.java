// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Process-wide workspace: local OS family and a registry of singletons by key. */
public class NWorkspace {
    private static final NWorkspace INSTANCE = new NWorkspace();
    private final Map<String, Object> properties = new HashMap<>();

    public static NWorkspace of() { return INSTANCE; }

    public NOsFamily getOsFamily() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.startsWith("windows") ? NOsFamily.WINDOWS : os.startsWith("linux") ? NOsFamily.LINUX
                : os.startsWith("mac") ? NOsFamily.MACOS : NOsFamily.UNIX;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getOrComputeProperty(String key, Supplier<T> s) {
        Object v = properties.get(key);
        if (v == null) {
            v = s.get();
            properties.put(key, v);
        }
        return (T) v;
    }
}
