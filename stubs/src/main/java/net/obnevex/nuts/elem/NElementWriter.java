// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;

/**
 * Writes an element or any Java value (converted by {@link NElements#toElement}) as pretty-printed
 * TSON or JSON, to NOut or to a file (parent folders created). No terminal styling is ever added,
 * so TSON and plain TSON are the same.
 */
public class NElementWriter {
    private final boolean json;

    private NElementWriter(boolean json) {
        this.json = json;
    }

    public static NElementWriter ofJson() {
        return new NElementWriter(true);
    }

    public static NElementWriter ofTson() {
        return new NElementWriter(false);
    }

    public static NElementWriter ofPlainTson() {
        return new NElementWriter(false);
    }

    private String text(Object value) {
        StringBuilder sb = new StringBuilder();
        DefaultNElement.format(sb, NElements.of().toElement(value), json, "  ", "");
        return sb.toString();
    }

    public void write(Object value) {
        NOut.println(text(value));
    }

    public void write(Object value, NPath path) {
        path.mkParentDirs().writeString(text(value));
    }

    public void write(Object value, File file) {
        try {
            Path p = file.toPath().toAbsolutePath();
            Files.createDirectories(p.getParent());
            Files.writeString(p, text(value));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void println(Object value) {
        NOut.println(text(value));
    }

    public void println(Object value, NPath path) {
        path.mkParentDirs().writeString(text(value) + "\n");
    }
}
