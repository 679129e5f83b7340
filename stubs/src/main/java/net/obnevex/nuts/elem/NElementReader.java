// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.obnevex.nuts.io.NPath;

/**
 * Reads TSON (JSON being a subset): annotations {@code @x(..)}, {@code k: v} pairs, {@code a = b}
 * and {@code a := b} operators, {@code {..}}, {@code name{..}}, {@code name(..){..}}, {@code [..]},
 * {@code name[..]}, {@code name(..)}, quoted strings, names, numbers, true/false/null and comments.
 * Commas between items are optional. A text of several items (or of one named item other than an
 * uplet) reads as an anonymous object holding them.
 */
public class NElementReader {
    private static final NElementReader INSTANCE = new NElementReader();
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_.$-]*");

    public static NElementReader ofJson() {
        return INSTANCE;
    }

    public static NElementReader ofTson() {
        return INSTANCE;
    }

    public NElement read(String text) {
        List<NElement> items = new Parser(text).items((char) 0);
        if (items.size() == 1 && !(items.get(0).isNamed() && !items.get(0).isNamedUplet())) {
            return items.get(0);
        }
        return new DefaultNElement.Obj(null, null, items);
    }

    public NElement read(NPath path) {
        return read(path.readString());
    }

    /** Reads and binds to type (see {@link NElements#fromElement}). */
    @SuppressWarnings("unchecked")
    public <T> T read(NPath path, Class<T> type) {
        return (T) NElements.of().fromElement(read(path), type);
    }

    private static final class Parser {
        private final String s;
        private int p;

        Parser(String s) {
            this.s = s;
        }

        List<NElement> items(char close) {
            List<NElement> r = new ArrayList<>();
            while (true) {
                skip(true);
                if (p >= s.length()) {
                    if (close != 0) {
                        throw error("missing '" + close + "'");
                    }
                    return r;
                }
                if (s.charAt(p) == close) {
                    p++;
                    return r;
                }
                r.add(element());
            }
        }

        NElement element() {
            List<NElementAnnotation> annotations = new ArrayList<>();
            skip(false);
            while (peek() == '@') {
                p++;
                String name = match(NAME);
                List<NElement> params = List.of();
                if (peek() == '(') {
                    p++;
                    params = items(')');
                }
                annotations.add(new DefaultNElement.Ann(name, params));
                skip(false);
            }
            NElement e = value();
            skip(false);
            if (s.startsWith(":=", p)) {
                p += 2;
                e = new DefaultNElement.Op(NOperatorSymbol.COLON_EQ, e, element());
            } else if (peek() == '=') {
                p++;
                e = new DefaultNElement.Op(NOperatorSymbol.EQ, e, element());
            } else if (peek() == ':') {
                p++;
                e = new DefaultNElement.Pair(e, element());
            }
            ((DefaultNElement) e).annotations = annotations.isEmpty() ? List.of() : List.copyOf(annotations);
            return e;
        }

        private NElement value() {
            char c = peek();
            if (c == '"' || c == '\'') {
                return new DefaultNElement.Prim(NElementType.STRING, string(c));
            } else if (c == '{') {
                p++;
                return new DefaultNElement.Obj(null, null, items('}'));
            } else if (c == '[') {
                p++;
                return new DefaultNElement.Arr(null, items(']'));
            } else if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
                String n = match(NUMBER);
                if (n.matches("[-+]?\\d+")) {
                    long l = Long.parseLong(n);
                    return new DefaultNElement.Prim(NElementType.NUMBER, l == (int) l ? (Number) (int) l : (Number) l);
                }
                return new DefaultNElement.Prim(NElementType.NUMBER, Double.parseDouble(n));
            }
            String name = match(NAME);
            switch (name) {
                case "true":
                case "false":
                    return new DefaultNElement.Prim(NElementType.BOOLEAN, Boolean.valueOf(name));
                case "null":
                    return new DefaultNElement.Prim(NElementType.NULL, null);
            }
            int start = p;
            while (peek() == ' ' || peek() == '\t') {
                p++;
            }
            if (peek() == '(') {
                p++;
                List<NElement> params = items(')');
                int end = p;
                skip(false);
                if (peek() == '{') {
                    p++;
                    return new DefaultNElement.Obj(name, params, items('}'));
                }
                p = end;
                return new DefaultNElement.Uplet(name, params);
            } else if (peek() == '{') {
                p++;
                return new DefaultNElement.Obj(name, null, items('}'));
            } else if (peek() == '[') {
                p++;
                return new DefaultNElement.Arr(name, items(']'));
            }
            p = start;
            return new DefaultNElement.Prim(NElementType.NAME, name);
        }

        private String string(char quote) {
            StringBuilder sb = new StringBuilder();
            p++;
            while (p < s.length() && s.charAt(p) != quote) {
                char c = s.charAt(p++);
                if (c == '\\' && p < s.length()) {
                    c = s.charAt(p++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 't': c = '\t'; break;
                        case 'r': c = '\r'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u':
                            c = (char) Integer.parseInt(s.substring(p, Math.min(p + 4, s.length())), 16);
                            p += 4;
                            break;
                        default:
                    }
                }
                sb.append(c);
            }
            if (p++ >= s.length()) {
                throw error("unterminated string");
            }
            return sb.toString();
        }

        private String match(Pattern pattern) {
            Matcher m = pattern.matcher(s).region(p, s.length());
            if (!m.lookingAt()) {
                throw error(p < s.length() ? "unexpected '" + s.charAt(p) + "'" : "unexpected end of text");
            }
            p = m.end();
            return m.group();
        }

        /** Skips white space and comments, and commas/semicolons between items. */
        private void skip(boolean separators) {
            while (p < s.length()) {
                char c = s.charAt(p);
                if (Character.isWhitespace(c) || separators && (c == ',' || c == ';')) {
                    p++;
                } else if (s.startsWith("//", p)) {
                    int e = s.indexOf('\n', p);
                    p = e < 0 ? s.length() : e;
                } else if (s.startsWith("/*", p)) {
                    int e = s.indexOf("*/", p + 2);
                    p = e < 0 ? s.length() : e + 2;
                } else {
                    return;
                }
            }
        }

        private char peek() {
            return p < s.length() ? s.charAt(p) : 0;
        }

        private IllegalArgumentException error(String msg) {
            int line = 1 + (int) s.substring(0, Math.min(p, s.length())).chars().filter(x -> x == '\n').count();
            return new IllegalArgumentException("invalid TSON at line " + line + ": " + msg);
        }
    }
}
