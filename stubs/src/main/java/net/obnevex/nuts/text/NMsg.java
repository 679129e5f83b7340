// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.text;

import java.util.Arrays;
import java.util.function.Function;
import java.util.logging.Level;
import net.obnevex.nuts.log.NMsgIntent;

/**
 * Immutable message: text rendered when built (plain, no ANSI) plus level/intent/throwable metadata read by NLog.
 * Styles only mark fragments: no output mode renders them, so styled text prints as its plain text.
 */
public final class NMsg {
    private final String text;
    private final Level level;
    private final NMsgIntent intent;
    private final Throwable throwable;

    private NMsg(String text, Level level, NMsgIntent intent, Throwable throwable) {
        this.text = text;
        this.level = level;
        this.intent = intent;
        this.throwable = throwable;
    }

    /** C-style format: %s (next argument), %n (new line), %% (percent); missing arguments keep "%s", extra ones are ignored. */
    public static NMsg ofC(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        String f = String.valueOf(format);
        int a = 0;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            char n = i + 1 < f.length() ? f.charAt(i + 1) : 0;
            if (c == '%' && n == 's' && args != null && a < args.length) {
                sb.append(render(args[a++]));
                i++;
            } else if (c == '%' && n == 'n') {
                sb.append(System.lineSeparator());
                i++;
            } else if (c == '%' && n == '%') {
                sb.append('%');
                i++;
            } else {
                sb.append(c);
            }
        }
        return of(sb.toString());
    }

    /** Variables $name or ${name} (a dotted name inside braces: ${user.home}); a null value keeps the placeholder text, a '$' not starting a name stays literal. */
    public static NMsg ofV(String format, Function<String, ?> vars) {
        StringBuilder sb = new StringBuilder();
        String f = String.valueOf(format);
        int i = 0;
        while (i < f.length()) {
            char c = f.charAt(i);
            boolean braced = c == '$' && i + 1 < f.length() && f.charAt(i + 1) == '{';
            int start = i + (braced ? 2 : 1);
            int end = start;
            if (c == '$' && end < f.length() && (Character.isLetter(f.charAt(end)) || f.charAt(end) == '_')) {
                while (end < f.length() && (Character.isLetterOrDigit(f.charAt(end)) || f.charAt(end) == '_' || braced && f.charAt(end) == '.')) {
                    end++;
                }
            }
            if (end == start || braced && (end >= f.length() || f.charAt(end) != '}')) {
                sb.append(c);
                i++;
                continue;
            }
            int next = braced ? end + 1 : end;
            Object v = vars.apply(f.substring(start, end));
            sb.append(v == null ? f.substring(i, next) : render(v));
            i = next;
        }
        return of(sb.toString());
    }

    private static String render(Object o) {
        if (o instanceof NMsgFormattable) {
            return String.valueOf(((NMsgFormattable) o).toMsg());
        }
        if (o instanceof Throwable) {
            Throwable t = (Throwable) o;
            return t.getMessage() != null ? t.getMessage() : t.toString();
        }
        if (o instanceof Object[]) {
            return Arrays.deepToString((Object[]) o);
        }
        return String.valueOf(o);
    }

    private static NMsg of(String text) {
        return new NMsg(text, Level.INFO, null, null);
    }

    public static NMsg ofStyled(String text, NTextStyle style) { return of(text); }

    public static NMsg ofStyledKeyword(String s) { return of(s); }

    public static NMsg ofStyledError(String s) { return of(s); }

    public static NMsg ofStyledPath(String s) { return of(s); }

    public static NMsg ofStyledBool(String s) { return of(s); }

    public static NMsg ofStyledString(String s) { return of(s); }

    public static NMsg ofStyledNumber(String s) { return of(s); }

    public static NMsg ofStyledPrimary1(String s) { return of(s); }

    public static NMsg ofStyledPrimary4(String s) { return of(s); }

    public static NMsg ofStyledPrimary5(String s) { return of(s); }

    public static NMsg ofStyledPrimary6(String s) { return of(s); }

    /** Message telling that a value is missing or invalid; the text is the given explanation. */
    public static NMsg ofMissingValue(String s) { return of(s); }

    public NMsg withLevel(Level level) { return new NMsg(text, level, intent, throwable); }

    public NMsg withIntent(NMsgIntent intent) { return new NMsg(text, level, intent, throwable); }

    public NMsg withThrowable(Throwable t) { return new NMsg(text, level, intent, t); }

    public NMsg asInfo() { return withLevel(Level.INFO); }

    public NMsg asDebug() { return withLevel(Level.FINE); }

    public NMsg asSevere(Throwable t) { return new NMsg(text, Level.SEVERE, NMsgIntent.FAIL, t); }

    public NMsg asFineFail(Throwable t) { return new NMsg(text, Level.FINE, NMsgIntent.FAIL, t); }

    public Level getLevel() { return level; }

    public NMsgIntent getIntent() { return intent; }

    public Throwable getThrowable() { return throwable; }

    @Override
    public String toString() { return text; }
}
