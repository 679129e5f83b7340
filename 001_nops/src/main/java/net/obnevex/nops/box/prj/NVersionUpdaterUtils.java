/*
 * Each factory returns a function that reads an id's current version as text and builds the new
 * NVersion from it at call time.
 */
package net.obnevex.nops.box.prj;

import java.util.function.Function;

import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;

/**
 * functions giving the new version of a project from its id
 */
public class NVersionUpdaterUtils {
    private static final String SNAPSHOT = "-SNAPSHOT";

    /**
     * Parses the version once, and every id gets that same version.
     */
    public static Function<NId, NVersion> ofVersion(String version) {
        NVersion v = NVersion.of(version);
        return id -> v;
    }

    public static Function<NId, NVersion> ofSnapshotVersionUpdater() {
        return id -> {
            String v = id.getVersion().toString();
            // Idempotent: 1.0 becomes 1.0-SNAPSHOT, which then stays as it is.
            return NVersion.of(v.endsWith(SNAPSHOT) ? v : v + SNAPSHOT);
        };
    }

    public static Function<NId, NVersion> ofUnsnapshotVersionUpdater() {
        return id -> {
            String v = id.getVersion().toString();
            // Strips one trailing -SNAPSHOT; other versions pass through unchanged.
            return NVersion.of(v.endsWith(SNAPSHOT) ? v.substring(0, v.length() - SNAPSHOT.length()) : v);
        };
    }

    /**
     * @param position index of the number to increment, counted from the end when negative (-1 for the last)
     */
    public static Function<NId, NVersion> ofIncVersionUpdater(int position) {
        return id -> {
            String v = id.getVersion().toString();
            // Everything from the first dash on is kept as the suffix, e.g. 1.2.3-SNAPSHOT gives
            // parts 1, 2, 3 and the suffix -SNAPSHOT.
            int dash = v.indexOf('-');
            String suffix = dash < 0 ? "" : v.substring(dash);
            String[] parts = (dash < 0 ? v : v.substring(0, dash)).split("\\.");
            // With position -1 and three parts the index is 2, so 1.2.3-SNAPSHOT becomes
            // 1.2.4-SNAPSHOT.
            int index = position < 0 ? parts.length + position : position;
            if (index < 0 || index >= parts.length) {
                throw new IllegalArgumentException("invalid version position " + position + " for " + v);
            }
            // Later numbers are not reset (1.2.3 at position 0 gives 2.2.3), and a non-numeric
            // part throws NumberFormatException.
            parts[index] = String.valueOf(Long.parseLong(parts[index]) + 1);
            return NVersion.of(String.join(".", parts) + suffix);
        };
    }
}
