// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.obnevex.nuts.util.NOptional;

/**
 * Recursive descent parser of boolean/arithmetic expressions: literals (true false null numbers
 * 'str' "str"), variables (dotted names), calls f(a,b), ! and unary -, * /, + -, < <= > >=,
 * == !=, &&, || and parentheses.
 */
final class NExprParser {
    private final String s;
    private int pos;

    NExprParser(String s) { this.s = s; }

    NExprNode parse() {
        NExprNode n = or();
        skip();
        if (pos < s.length()) {
            throw new IllegalArgumentException("unexpected '" + s.substring(pos) + "'");
        }
        return n;
    }

    private NExprNode or() {
        NExprNode a = and();
        while (eat("||")) {
            NExprNode l = a;
            NExprNode r = and();
            a = c -> NOptional.of(truthy(val(l, c)) || truthy(val(r, c)));
        }
        return a;
    }

    private NExprNode and() {
        NExprNode a = binary(1);
        while (eat("&&")) {
            NExprNode l = a;
            NExprNode r = binary(1);
            a = c -> NOptional.of(truthy(val(l, c)) && truthy(val(r, c)));
        }
        return a;
    }

    private static final String[][] LEVELS = {{}, {"==", "!="}, {"<=", ">=", "<", ">"}, {"+", "-"}, {"*", "/"}};

    /** Left-associative binary operators of LEVELS[level] and above. */
    private NExprNode binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        NExprNode a = binary(level + 1);
        for (boolean more = true; more; ) {
            more = false;
            for (String op : LEVELS[level]) {
                if (eat(op)) {
                    NExprNode l = a;
                    NExprNode r = binary(level + 1);
                    a = c -> NOptional.of(apply(op, val(l, c), val(r, c)));
                    more = true;
                    break;
                }
            }
        }
        return a;
    }

    private NExprNode unary() {
        if (eat("!")) {
            NExprNode a = unary();
            return c -> NOptional.of(!truthy(val(a, c)));
        }
        if (eat("-")) {
            NExprNode a = unary();
            return c -> NOptional.of(apply("-", 0, val(a, c)));
        }
        return primary();
    }

    private NExprNode primary() {
        skip();
        if (eat("(")) {
            NExprNode n = or();
            expect(")");
            return n;
        }
        char ch = pos < s.length() ? s.charAt(pos) : 0;
        if (ch == '\'' || ch == '"') {
            int end = s.indexOf(ch, pos + 1);
            if (end < 0) {
                throw new IllegalArgumentException("unterminated string");
            }
            String v = s.substring(pos + 1, end);
            pos = end + 1;
            return c -> NOptional.of(v);
        }
        int start = pos;
        if (Character.isDigit(ch)) {
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            String t = s.substring(start, pos);
            Object v = t.contains(".") ? (Object) Double.valueOf(t) : Long.valueOf(t) <= Integer.MAX_VALUE ? (Object) Integer.valueOf(t) : Long.valueOf(t);
            return c -> NOptional.of(v);
        }
        while (pos < s.length() && (Character.isJavaIdentifierPart(s.charAt(pos)) || s.charAt(pos) == '.')) {
            pos++;
        }
        String name = s.substring(start, pos);
        if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            throw new IllegalArgumentException("unexpected " + (pos < s.length() ? "'" + s.substring(pos) + "'" : "end"));
        }
        switch (name) {
            case "true":
            case "false":
                return c -> NOptional.of(Boolean.valueOf(name));
            case "null":
                return c -> NOptional.of(null);
        }
        if (!eat("(")) {
            return c -> NOptional.of(c.resolveVar(name).get());
        }
        List<NExprNode> args = new ArrayList<>();
        if (!eat(")")) {
            do {
                args.add(or());
            } while (eat(","));
            expect(")");
        }
        return c -> NOptional.of(call(name, args, c));
    }

    private static Object call(String name, List<NExprNode> args, NExprContext c) {
        List<NExprNodeValue> values = new ArrayList<>();
        for (NExprNode a : args) {
            NOptional<Object> v = a.eval(c);
            values.add(new NExprNodeValue() {
                public NExprNode node() { return a; }

                public NOptional<Object> value() { return v; }
            });
        }
        NExprFunction f = c.resolveFunction(name, values.stream().map(v -> v.value().orNull()).toArray()).get();
        return f.eval(new NExprCallContext() {
            public String name() { return name; }

            public List<NExprNodeValue> args() { return values; }

            public NExprContext context() { return c; }
        });
    }

    private static Object val(NExprNode n, NExprContext c) { return n.eval(c).orNull(); }

    static boolean truthy(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return o != null && !"".equals(o) && !"false".equals(o);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object apply(String op, Object a, Object b) {
        if (op.equals("+") && (a instanceof String || b instanceof String)) {
            return String.valueOf(a) + b;
        }
        boolean num = a instanceof Number && b instanceof Number;
        int cmp = 0;
        if (op.length() == 2 || op.equals("<") || op.equals(">")) {
            if (num) {
                cmp = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            } else if (op.equals("==") || op.equals("!=")) {
                cmp = Objects.equals(a, b) || a != null && b != null && a.toString().equals(b.toString()) ? 0 : 1;
            } else if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
                cmp = ((Comparable) a).compareTo(b);
            } else {
                throw new IllegalArgumentException("cannot compare " + a + " " + op + " " + b);
            }
        } else if (!num) {
            throw new IllegalArgumentException("not numbers: " + a + " " + op + " " + b);
        }
        switch (op) {
            case "==": return cmp == 0;
            case "!=": return cmp != 0;
            case "<": return cmp < 0;
            case "<=": return cmp <= 0;
            case ">": return cmp > 0;
            case ">=": return cmp >= 0;
        }
        Number x = (Number) a;
        Number y = (Number) b;
        if (x instanceof Double || y instanceof Double || x instanceof Float || y instanceof Float) {
            double p = x.doubleValue();
            double q = y.doubleValue();
            return op.equals("+") ? p + q : op.equals("-") ? p - q : op.equals("*") ? p * q : p / q;
        }
        long p = x.longValue();
        long q = y.longValue();
        long r = op.equals("+") ? p + q : op.equals("-") ? p - q : op.equals("*") ? p * q : p / q;
        return x instanceof Long || y instanceof Long || r != (int) r ? (Object) r : (Object) (int) r;
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(String t) {
        skip();
        if (s.startsWith(t, pos) && !(t.length() == 1 && "!<>".contains(t) && s.startsWith("=", pos + 1))) {
            pos += t.length();
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!eat(t)) {
            throw new IllegalArgumentException("expected '" + t + "' at " + pos);
        }
    }
}
