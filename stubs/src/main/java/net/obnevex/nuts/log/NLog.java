// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.log;

import java.util.logging.Level;
import net.obnevex.nuts.io.NErr;
import net.obnevex.nuts.text.NMsg;

/** Logger printing messages of level INFO and above to standard error as "LEVEL message". */
public class NLog {
    private static final NLog LOG = new NLog();

    public static NLog of(Class<?> type) { return LOG; }

    public static NLog ofScoped(Class<?> type) { return LOG; }

    public void log(NMsg msg) {
        Level level = msg.getLevel();
        if (level.intValue() < Level.INFO.intValue()) {
            return;
        }
        String text = level.getName() + " " + msg;
        Throwable t = msg.getThrowable();
        if (t != null && level.intValue() >= Level.SEVERE.intValue()) {
            String m = t.getMessage() != null ? t.getMessage() : t.toString();
            if (!text.contains(m)) {
                text += " : " + m;
            }
        }
        NErr.println(text);
    }
}
