// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Fluent builder of NConnectionString; a null value removes the part (password(null) for logs). */
public class NConnectionStringBuilder {
    private String protocol;
    private String userName;
    private String password;
    private String host;
    private String port;
    private String path;
    private final Map<String, List<String>> query = new LinkedHashMap<>();

    public static NConnectionStringBuilder of() {
        return new NConnectionStringBuilder();
    }

    public NConnectionStringBuilder protocol(String s) {
        protocol = s;
        return this;
    }

    public NConnectionStringBuilder userName(String s) {
        userName = s;
        return this;
    }

    public NConnectionStringBuilder password(String s) {
        password = s;
        return this;
    }

    public NConnectionStringBuilder host(String s) {
        host = s;
        return this;
    }

    public NConnectionStringBuilder port(String s) {
        port = s;
        return this;
    }

    public NConnectionStringBuilder path(String s) {
        path = s;
        return this;
    }

    /** Replaces the query parameters (null clears them). */
    public NConnectionStringBuilder queryMap(Map<String, List<String>> m) {
        query.clear();
        if (m != null) {
            m.forEach((k, v) -> query.put(k, new ArrayList<>(v)));
        }
        return this;
    }

    public NConnectionString build() {
        Map<String, List<String>> q = new LinkedHashMap<>();
        query.forEach((k, v) -> q.put(k, new ArrayList<>(v)));
        return new NConnectionString(protocol, userName, password, host, port, path, q);
    }
}
