// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.artifact;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.obnevex.nuts.util.NOptional;

/**
 * An artifact id: {@code group:artifact#version}, also {@code artifact#version}, a single token
 * (artifactId, blank group) or Maven's {@code group:artifact:version}. A classifier may follow as
 * {@code ?classifier=x}.
 */
public class NId {
    private final String groupId;
    private final String artifactId;
    private final NVersion version;
    private final String classifier;

    NId(String groupId, String artifactId, String version, String classifier) {
        this.groupId = groupId == null ? "" : groupId.trim();
        this.artifactId = artifactId == null ? "" : artifactId.trim();
        this.version = NVersion.of(version);
        this.classifier = classifier == null || classifier.isBlank() ? null : classifier.trim();
    }

    public static NId of(String s) {
        String[] p = split(s);
        return new NId(p[0], p[1], p[2], query(p[3], "classifier"));
    }

    public static NOptional<NId> get(String s) {
        return s == null || s.isBlank() ? NOptional.ofNamedEmpty("id") : NOptional.of(of(s));
    }

    /** Ids separated by commas, semicolons or spaces. */
    public static List<NId> ofList(String s) {
        List<NId> r = new ArrayList<>();
        for (String t : (s == null ? "" : s).split("[,;\\s]+")) {
            if (!t.isEmpty()) {
                r.add(of(t));
            }
        }
        return r;
    }

    /** group, artifact, version and query text of an id text. */
    static String[] split(String s) {
        s = s == null ? "" : s.trim();
        String q = "";
        int i = s.indexOf('?');
        if (i >= 0) {
            q = s.substring(i + 1);
            s = s.substring(0, i);
        }
        String v = "";
        i = s.indexOf('#');
        if (i >= 0) {
            v = s.substring(i + 1);
            s = s.substring(0, i);
        }
        String[] p = s.split(":", -1);
        if (p.length == 1) {
            return new String[]{"", p[0], v, q};
        }
        return new String[]{p[0], p[1], p.length > 2 && v.isEmpty() ? p[p.length - 1] : v, q};
    }

    /** Value of key in a "k=v&k2=v2" text, null when absent. */
    static String query(String q, String key) {
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0 && kv.substring(0, e).trim().equals(key)) {
                return kv.substring(e + 1).trim();
            }
        }
        return null;
    }

    public String getGroupId() {
        return groupId;
    }

    public String groupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String artifactId() {
        return artifactId;
    }

    public NVersion getVersion() {
        return version;
    }

    public NVersion version() {
        return version;
    }

    public String getClassifier() {
        return classifier;
    }

    /** group:artifact */
    public String getShortName() {
        return groupId.isEmpty() ? artifactId : groupId + ":" + artifactId;
    }

    /** group:artifact#version */
    public String longName() {
        return version.isBlank() ? getShortName() : getShortName() + "#" + version;
    }

    public NId getShortId() {
        return new NId(groupId, artifactId, null, null);
    }

    public NId getLongId() {
        return new NId(groupId, artifactId, version.toString(), classifier);
    }

    public boolean equalsShortId(NId other) {
        return other != null && groupId.equals(other.groupId) && artifactId.equals(other.artifactId);
    }

    public NDependency toDependency() {
        return new NDependency(this, null, false, List.of());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NId && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, artifactId, version);
    }

    @Override
    public String toString() {
        return longName() + (classifier == null ? "" : "?classifier=" + classifier);
    }
}
