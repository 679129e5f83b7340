// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.obnevex.nuts.text.NMsg;

public class NScorableQuery {
    private NMsg name;

    public NScorableQuery withName(NMsg name) {
        this.name = name;
        return this;
    }

    public <T extends NScorable> NScorableResult<T> fromStream(Stream<T> s) {
        List<T> all = s.collect(Collectors.toList());
        return new NScorableResult<>(all, name);
    }

    public <T extends NScorable> NScorableResult<T> fromStream(NStream<T> s) { return fromStream(s.stream()); }
}
