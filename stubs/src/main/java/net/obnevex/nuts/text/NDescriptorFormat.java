// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
// Writing real nuts descriptors belongs to the host program; this plain stand-in writes the id, the
// packaging and the dependencies of a descriptor as simple TSON text.
package net.obnevex.nuts.text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import net.obnevex.nuts.artifact.NDescriptor;
import net.obnevex.nuts.io.NPath;

public class NDescriptorFormat {
    private final NDescriptor descriptor;

    private NDescriptorFormat(NDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public static NDescriptorFormat ofNuts(NDescriptor descriptor) {
        return new NDescriptorFormat(descriptor);
    }

    public void println(NPath path) {
        String deps = descriptor.getDependencies().stream().map(d -> "    \"" + d + "\"").collect(Collectors.joining(",\n"));
        String text = "// nuts descriptor written by a stand-in: id, packaging and dependencies only\n{\n"
                + "  id: \"" + descriptor.getId() + "\",\n"
                + "  packaging: \"" + descriptor.getPackaging() + "\",\n"
                + "  dependencies: [" + (deps.isEmpty() ? "" : "\n" + deps + "\n  ") + "]\n}\n";
        try {
            Path p = Paths.get(path.toString());
            if (p.getParent() != null) {
                Files.createDirectories(p.getParent());
            }
            Files.writeString(p, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
