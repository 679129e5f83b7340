/*
 * Holds the git user synonyms and an active-synonym set, one instance per workspace. The instance
 * is stored as a workspace property keyed by this package's name and created on the first of()
 * call.
 */
package net.obnevex.nops.module.git;

import java.util.LinkedHashSet;
import java.util.Set;

import net.obnevex.nuts.core.NWorkspace;

public class NopsGitConf {
    private Synonyms gitUserSynonyms = new Synonyms();
    private Set<String> activeGitUserSynonyms = new LinkedHashSet<>();

    public NopsGitConf() {
    }

    public static NopsGitConf of() {
        return NWorkspace.of().getOrComputeProperty(NopsGitConf.class.getPackage().getName(), () -> new NopsGitConf());
    }

    public Synonyms getGitUserSynonyms() {
        return gitUserSynonyms;
    }

    public Set<String> getActiveGitUserSynonyms() {
        return activeGitUserSynonyms;
    }
}
