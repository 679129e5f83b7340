// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

/** How NPath.resolveSibling renames: the (short) extension is replaced. */
public class NPathRenameOptions {
    private final String extension;

    private NPathRenameOptions(String extension) {
        this.extension = extension;
    }

    public static NPathRenameOptions ofExtension(String ext) {
        return new NPathRenameOptions(ext == null ? "" : ext.replaceFirst("^[.]", ""));
    }

    public String extension() {
        return extension;
    }
}
