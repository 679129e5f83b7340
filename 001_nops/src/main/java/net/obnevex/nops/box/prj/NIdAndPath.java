/*
 * Final pair used as a value key: two instances are equal when both id and path are equal, nulls
 * included. This lets them be collected in sets such as the usedBy sets of ProjectVersionUsage.
 */
package net.obnevex.nops.box.prj;

import java.util.Objects;

import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.io.NPath;

/**
 * a maven id and the folder of the project that holds it
 */
public class NIdAndPath {
    private final NId id;
    private final NPath path;

    public NIdAndPath(NId id, NPath path) {
        this.id = id;
        this.path = path;
    }

    public NId getId() {
        return id;
    }

    public NPath getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NIdAndPath)) {
            return false;
        }
        NIdAndPath that = (NIdAndPath) o;
        return Objects.equals(id, that.id) && Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, path);
    }
}
