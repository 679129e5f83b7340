/*
 * Groups a build plugin's id with its configuration and execution elements; the constructor keeps
 * the given arrays, and the getters return those same arrays rather than copies.
 */
package net.obnevex.nops.module.maven.util.maven;

import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.elem.NElement;

public class BuildPluginInfo {
    private NId id;
    private NElement[] configurations;
    private NElement[] executions;

    public BuildPluginInfo(NId id, NElement[] configurations, NElement[] executions) {
        this.id = id;
        this.configurations = configurations;
        this.executions = executions;
    }

    public NId getId() {
        return id;
    }

    public NElement[] getConfigurations() {
        return configurations;
    }

    public NElement[] getExecutions() {
        return executions;
    }
}
