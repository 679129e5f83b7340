// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.net.NConnectionString;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.nuts.util.NStream;

/**
 * A path of the local file system (java.nio), a value object whose text is its toString().
 * A URL text ({@code proto://user@host/path}, as RnshBox builds) is kept verbatim; on it only
 * name/toString/equals and copyFrom (an upload or download through the system scp client) are supported.
 */
public class NPath {
    private final String text;
    private final Path path;

    private NPath(Path path) {
        this.path = path;
        this.text = path.toString();
    }

    private NPath(String url) {
        this.path = null;
        this.text = url;
    }

    public static NPath of(String path) {
        return path.matches("[a-zA-Z][a-zA-Z0-9+.-]+://.*") ? new NPath(path) : new NPath(Paths.get(path));
    }

    public static NPath ofUserHome() {
        return of(System.getProperty("user.home"));
    }

    public static NPath ofUserDirectory() {
        return of(System.getProperty("user.dir"));
    }

    /** A new empty temp file. */
    public static NPath ofTempFile() {
        return ofTempFile("tmp");
    }

    /** A new empty temp file whose name ends with the given name. */
    public static NPath ofTempFile(String name) {
        try {
            return new NPath(Files.createTempFile("nuts-", "-" + name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A new empty temp directory. */
    public static NPath ofTempFolder(String prefix) {
        try {
            return new NPath(Files.createTempDirectory(prefix + "-"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path p() {
        if (path == null) {
            throw new UnsupportedOperationException("not a local path: " + text);
        }
        return path;
    }

    private NPath wrap(Path p) {
        return p == null ? null : new NPath(p);
    }

    public String getName() {
        if (path == null) {
            String s = text.replaceAll("[?#].*$", "").replaceAll("/+$", "");
            return s.substring(s.lastIndexOf('/') + 1);
        }
        Path n = path.getFileName();
        return n == null ? "" : n.toString();
    }

    public String name() {
        return getName();
    }

    /** SHORT: the extension is what follows the last dot (a leading dot is part of the name). */
    public NPathNameParts nameParts() {
        return nameParts(NPathExtensionType.SHORT);
    }

    /** LONG: the extension is everything after the first dot ({@code abc.log.tson -> abc + log.tson}). */
    public NPathNameParts nameParts(NPathExtensionType t) {
        String n = getName();
        int i = t == NPathExtensionType.LONG ? n.indexOf('.', 1) : n.lastIndexOf('.');
        return i <= 0 ? new NPathNameParts(n, "") : new NPathNameParts(n.substring(0, i), n.substring(i + 1));
    }

    public NPath getParent() {
        return wrap(p().getParent());
    }

    public NPath parent() {
        return getParent();
    }

    public NPath resolve(String child) {
        return wrap(p().resolve(child));
    }

    public NPath resolveSibling(String name) {
        return wrap(p().resolveSibling(name));
    }

    public NPath resolveSibling(NPathRenameOptions o) {
        String base = nameParts().baseName();
        return resolveSibling(o.extension().isEmpty() ? base : base + "." + o.extension());
    }

    public NPath normalize() {
        return wrap(p().normalize());
    }

    public NPath toAbsolute() {
        return wrap(p().toAbsolutePath());
    }

    public NOptional<File> toFile() {
        return path == null ? NOptional.ofNamedEmpty("file of " + text) : NOptional.of(path.toFile());
    }

    public boolean exists() {
        return Files.exists(p());
    }

    public boolean isRegularFile() {
        return Files.isRegularFile(p());
    }

    public boolean isDirectory() {
        return Files.isDirectory(p());
    }

    public boolean isRoot() {
        return p().getRoot() != null && path.normalize().getNameCount() == 0;
    }

    public long contentLength() {
        try {
            return Files.size(p());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Last modification time; EPOCH when the file is missing. */
    public Instant lastModifiedInstant() {
        try {
            return Files.getLastModifiedTime(p()).toInstant();
        } catch (IOException e) {
            return Instant.EPOCH;
        }
    }

    /** Direct children sorted by name; empty when this is not a directory. */
    public List<NPath> list() {
        if (!isDirectory()) {
            return new ArrayList<>();
        }
        try (Stream<Path> s = Files.list(path)) {
            return s.sorted().map(NPath::new).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean startsWith(NPath other) {
        return p().startsWith(other.p());
    }

    /** This path and all its descendants (empty when missing); read eagerly, so closing is optional. */
    public NStream<NPath> walk() {
        List<NPath> all = new ArrayList<>();
        if (exists()) {
            try (Stream<Path> s = Files.walk(path)) {
                s.forEach(x -> all.add(new NPath(x)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return NStream.ofIterator(all.iterator());
    }

    public Stream<String> lines() {
        return readString().lines();
    }

    public String readString() {
        try {
            return new String(Files.readAllBytes(p()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream inputStream() {
        try {
            return Files.newInputStream(p());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public BufferedReader asBufferedReader() {
        return new BufferedReader(new InputStreamReader(inputStream(), StandardCharsets.UTF_8));
    }

    public NPath writeString(String s) {
        return writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Creates or overwrites the file (and its missing parent directories). */
    public NPath writeBytes(byte[] b) {
        try {
            Files.write(mkParentDirs().path, b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public NPath mkdirs() {
        try {
            Files.createDirectories(p());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public NPath mkParentDirs() {
        NPath parent = getParent();
        if (parent != null) {
            parent.mkdirs();
        }
        return this;
    }

    /** Creates the directory, or empties it when it exists. */
    public NPath ensureEmptyDirectory() {
        for (NPath c : list()) {
            c.deleteTree();
        }
        return mkdirs();
    }

    /** Deletes a file or an empty directory; nothing when missing. */
    public NPath delete() {
        try {
            Files.deleteIfExists(p());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Deletes this path and everything under it; nothing when missing. */
    public NPath deleteTree() {
        List<NPath> all = walk().toList();
        for (int i = all.size() - 1; i >= 0; i--) {
            all.get(i).delete();
        }
        return this;
    }

    /**
     * Makes this path a copy of the given file or directory. When this path is a URL
     * (RnshBox's remote path), the copy is an upload with {@code scp -r other user@host:path}, when the
     * other one is, a download with {@code scp -r user@host:path this}: a plain stand-in for the original remote protocol.
     */
    public NPath copyFrom(NPath other) {
        if (path == null || other.path == null) {
            NConnectionString c = NConnectionString.of(path == null ? text : other.text);
            String remote = (c.userName() == null ? "" : c.userName() + "@") + c.host() + ":" + c.path();
            NExec.of("scp").command(NExec.sshOptions()).command("-r", path == null ? other.toString() : remote,
                    path == null ? remote : text).failFast().run();
            return this;
        }
        try {
            for (NPath x : other.walk().toList()) {
                Path to = path.resolve(other.p().relativize(x.path).toString());
                if (x.isDirectory()) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.toAbsolutePath().getParent());
                    Files.copy(x.path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NPath && ((NPath) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
