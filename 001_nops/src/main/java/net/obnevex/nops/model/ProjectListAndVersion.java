package net.obnevex.nops.model;

public class ProjectListAndVersion extends ProjectListAndDry {
    /**
     * the new version, or "snapshot"
     */
    public String version;
}
