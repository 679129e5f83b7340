// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.command;

import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.io.NPath;

/** A found artifact: its id and its jar (null when there is none, e.g. a pom-only artifact). */
public class NDefinition {
    private final NId id;
    private final NPath content;

    NDefinition(NId id, NPath content) {
        this.id = id;
        this.content = content;
    }

    public NId getId() {
        return id;
    }

    public NPath getContent() {
        return content;
    }

    @Override
    public String toString() {
        return id + (content == null ? "" : " " + content);
    }
}
