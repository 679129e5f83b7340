// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.artifact;

import java.util.List;

/** Environment an artifact requires; here only its platform ids, such as "java#17". */
public class NEnvCondition {
    private final List<String> platform;

    NEnvCondition(List<String> platform) {
        this.platform = platform;
    }

    public List<String> getPlatform() {
        return platform;
    }
}
