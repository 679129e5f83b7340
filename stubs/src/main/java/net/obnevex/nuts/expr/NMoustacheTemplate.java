// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Moustache templates over the context variables: {{x}} (HTML-escaped), {{{x}}} and {{&x}} (raw),
 * {{#x}}..{{/x}} (list loop, or condition), {{^x}}..{{/x}} (inverted), {{! comment}}, dotted names and {{.}}.
 */
final class NMoustacheTemplate implements NExprTemplate {
    private final NExprContext context;

    NMoustacheTemplate(NExprContext context) { this.context = context; }

    /** A tag: kind is 'v' (escaped), '&' (raw), '#' or '^' (sections with a body). */
    private static final class Tag {
        final char kind;
        final String name;
        final List<Object> body = new ArrayList<>();

        Tag(char kind, String name) {
            this.kind = kind;
            this.name = name;
        }
    }

    @Override
    public NExprTemplate withMoustacheStyle() { return this; }

    @Override
    public String processString(String template) {
        StringBuilder out = new StringBuilder();
        render(parse(template), new ArrayDeque<>(), out);
        return out.toString();
    }

    private static List<Object> parse(String s) {
        List<Object> root = new ArrayList<>();
        List<Object> cur = root;
        Deque<List<Object>> parents = new ArrayDeque<>();
        Deque<Tag> open = new ArrayDeque<>();
        int pos = 0;
        while (true) {
            int i = s.indexOf("{{", pos);
            if (i < 0) {
                cur.add(s.substring(pos));
                break;
            }
            cur.add(s.substring(pos, i));
            String close = s.startsWith("{{{", i) ? "}}}" : "}}";
            int j = s.indexOf(close, i);
            if (j < 0) {
                throw new IllegalArgumentException("unclosed tag at " + i);
            }
            String tag = s.substring(i + close.length(), j).trim();
            pos = j + close.length();
            char k = close.length() == 3 ? '&' : tag.isEmpty() ? 'v' : tag.charAt(0);
            String name = close.length() == 3 || "#^/&!".indexOf(k) < 0 ? tag : tag.substring(1).trim();
            if (k == '#' || k == '^') {
                Tag t = new Tag(k, name);
                cur.add(t);
                open.push(t);
                parents.push(cur);
                cur = t.body;
            } else if (k == '/') {
                if (open.isEmpty() || !open.pop().name.equals(name)) {
                    throw new IllegalArgumentException("unexpected {{/" + name + "}}");
                }
                cur = parents.pop();
            } else if (k != '!') {
                cur.add(new Tag(k == '&' ? '&' : 'v', name));
            }
        }
        if (!open.isEmpty()) {
            throw new IllegalArgumentException("unclosed section " + open.peek().name);
        }
        return root;
    }

    private void render(List<Object> nodes, Deque<Object> stack, StringBuilder out) {
        for (Object n : nodes) {
            if (n instanceof String) {
                out.append((String) n);
                continue;
            }
            Tag t = (Tag) n;
            Object v = lookup(t.name, stack);
            if (t.kind == 'v' || t.kind == '&') {
                String text = v == null ? "" : String.valueOf(v);
                out.append(t.kind == '&' ? text : escape(text));
            } else if (t.kind == '^') {
                if (!truthy(v)) {
                    render(t.body, stack, out);
                }
            } else if (truthy(v)) {
                Iterator<?> it = v instanceof Collection ? ((Collection<?>) v).iterator()
                        : v instanceof Object[] ? Arrays.asList((Object[]) v).iterator() : null;
                if (it == null) {
                    it = List.of(v).iterator();
                }
                while (it.hasNext()) {
                    Object item = it.next();
                    boolean push = !(item instanceof Boolean);
                    if (push) {
                        stack.push(item);
                    }
                    render(t.body, stack, out);
                    if (push) {
                        stack.pop();
                    }
                }
            }
        }
    }

    /** Looks the first name part up in the innermost context holding it, then in the variables. */
    private Object lookup(String name, Deque<Object> stack) {
        if (name.equals(".")) {
            return stack.peek();
        }
        String[] parts = name.split("\\.");
        Object v = null;
        boolean found = false;
        for (Object frame : stack) {
            if (frame instanceof Map && ((Map<?, ?>) frame).containsKey(parts[0])) {
                v = ((Map<?, ?>) frame).get(parts[0]);
                found = true;
                break;
            }
        }
        if (!found) {
            v = context.resolveVar(parts[0]).orNull();
        }
        for (int i = 1; i < parts.length; i++) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(parts[i]) : null;
        }
        return v;
    }

    private static boolean truthy(Object v) {
        return v != null && !Boolean.FALSE.equals(v) && !(v instanceof Collection && ((Collection<?>) v).isEmpty())
                && !(v instanceof Object[] && ((Object[]) v).length == 0) && !"".equals(v);
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
