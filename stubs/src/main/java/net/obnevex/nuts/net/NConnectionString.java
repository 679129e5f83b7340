// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.net;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable {@code protocol://user:password@host:port/path?k=v&k=v}; toString() gives that text
 * (user, password and query are URL-encoded).
 */
public class NConnectionString {
    private static final Pattern P = Pattern.compile(
            "(?:([^:/?]+)://)?(?:([^:@/?]*)(?::([^/?]*))?@)?([^:/?]*)(?::([^/?]*))?([^?]*)(?:[?](.*))?");
    final String protocol;
    final String userName;
    final String password;
    final String host;
    final String port;
    final String path;
    final Map<String, List<String>> query;

    NConnectionString(String protocol, String userName, String password, String host, String port, String path, Map<String, List<String>> query) {
        this.protocol = protocol;
        this.userName = userName;
        this.password = password;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    /** Parses {@code protocol://user:password@host:port/path?k=v&k=v}; every part is optional. */
    public static NConnectionString of(String s) {
        Matcher m = P.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid connection string: " + s);
        }
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (m.group(7) != null) {
            for (String kv : m.group(7).split("&")) {
                if (!kv.isEmpty()) {
                    int i = kv.indexOf('=');
                    q.computeIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), k -> new ArrayList<>()).add(i < 0 ? "" : dec(kv.substring(i + 1)));
                }
            }
        }
        return new NConnectionString(m.group(1), dec(m.group(2)), dec(m.group(3)), m.group(4), m.group(5), m.group(6), q);
    }

    public NConnectionStringBuilder builder() {
        return NConnectionStringBuilder.of().protocol(protocol).userName(userName).password(password)
                .host(host).port(port).path(path).queryMap(query);
    }

    public String userName() {
        return userName;
    }

    public String host() {
        return host;
    }

    public String path() {
        return path;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!isEmpty(protocol)) {
            sb.append(protocol).append("://");
        }
        if (!isEmpty(userName)) {
            sb.append(enc(userName));
            if (password != null) {
                sb.append(':').append(enc(password));
            }
            sb.append('@');
        }
        sb.append(host == null ? "" : host);
        if (!isEmpty(port)) {
            sb.append(':').append(port);
        }
        if (!isEmpty(path)) {
            sb.append(path.startsWith("/") ? "" : "/").append(path);
        }
        String sep = "?";
        for (Map.Entry<String, List<String>> e : query.entrySet()) {
            for (String v : e.getValue()) {
                sb.append(sep).append(enc(e.getKey())).append('=').append(enc(v));
                sep = "&";
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NConnectionString && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
