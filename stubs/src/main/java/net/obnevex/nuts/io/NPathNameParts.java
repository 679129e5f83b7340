// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

/** A file name split into base name and extension (see NPath.nameParts). */
public class NPathNameParts {
    private final String baseName;
    private final String extension;

    public NPathNameParts(String baseName, String extension) {
        this.baseName = baseName;
        this.extension = extension;
    }

    public String baseName() {
        return baseName;
    }

    public String getExtension() {
        return extension;
    }
}
