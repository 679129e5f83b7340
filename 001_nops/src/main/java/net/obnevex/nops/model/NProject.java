/*
 * Holds one project's settings in public fields, which parsers and extensions fill in after the
 * constructor. Only the folder gets derived behaviour, through getRealFolder.
 */
package net.obnevex.nops.model;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.obnevex.nops.NOps;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.io.NPath;

/**
 * a project, declared in the config (top level) or found in the folder of one
 */
public class NProject {
    public ProjectType type;
    public ProjectKind kind;
    public boolean topLevel;
    public String id;
    public String folder;
    public NPath realFolder;
    public String url;
    /**
     * where the project was defined
     */
    public String source;
    public Set<String> tags = new LinkedHashSet<>();
    public String mvnDeploy;
    public Integer compileOrder;
    public boolean doNotCompile;
    public boolean compileEnabled;
    public boolean compileRootEnabled;
    public Supplier<NId> coordinates;
    public NProject parentProject;

    public NProject(ProjectType type, ProjectKind kind, boolean topLevel, String id, String folder, String url, String source) {
        this.type = type;
        this.kind = kind;
        this.topLevel = topLevel;
        this.id = id;
        this.folder = folder;
        this.url = url;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the folder, its variables resolved
     */
    public NPath getRealFolder() {
        // the first call resolves the folder through NOps.path, makes it absolute and normalized,
        // and caches the result in realFolder. A null folder gives null. A later change to folder
        // is not seen unless realFolder is set back to null. The tests expect $WORK/alpha to give
        // <tmp>/work/alpha.
        if (realFolder == null && folder != null) {
            realFolder = NOps.of().path(folder).toAbsolute().normalize();
        }
        return realFolder;
    }

    public String getMvnDeploy() {
        return mvnDeploy;
    }

    public void setMvnDeploy(String mvnDeploy) {
        this.mvnDeploy = mvnDeploy;
    }

    @Override
    public String toString() {
        // shows the folder as written, unresolved.
        return id + " (" + folder + ")";
    }
}
