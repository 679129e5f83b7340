/*
 * Runs a Runnable or callable between "STARTED" and "FINISHED" info log lines, logging any
 * Exception at severe level and rethrowing it as an unchecked exception. Messages add one "%s"
 * placeholder per extra argument, e.g. two args give "STARTED %s %s".
 */
package net.obnevex.nops;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.obnevex.nuts.concurrent.NUnsafeCallable;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NArrays;
import net.obnevex.nuts.util.NExceptions;

public class NOpsLog {
    public static void doWithLogWithLevel(int level, Runnable r, Object... args) {
        NLog.of(NOpsLog.class)
                .log(NMsg.ofC("STARTED " + Arrays.stream(args)
                        .map(x -> "%s").collect(Collectors.joining(" "))
                                , args).asInfo());
        // The finally block logs FINISHED on success and failure alike, after the ERROR line.
        try {
            r.run();
        } catch (Exception ex) {
            RuntimeException u = NExceptions.ofUncheckedException(ex);
            // The exception fills the first placeholder, followed by the extra arguments.
            NLog.of(NOpsLog.class)
                    .log(NMsg.ofC("ERROR : %s . " + Arrays.stream(args).map(x -> "%s")
                            .collect(Collectors.joining(" ")), NArrays.concat(u, args)).asSevere(u));
            throw u;
        } finally {
            NLog.of(NOpsLog.class).log(NMsg.ofC("FINISHED " + Arrays.stream(args)
                            .map(x -> "%s")
                            .collect(Collectors.joining(" "))
                    , args).asInfo());
        }
    }

    /**
     * Same sequence as doWithLogWithLevel but returns the callable's result; an Error passes
     * through without an ERROR line while FINISHED is still logged.
     */
    public static <T> T callWithLogWithLevel(int level, NUnsafeCallable<T> r, Object... args) {
        NLog.of(NOpsLog.class)
                .log(NMsg.ofC("STARTED " + Arrays.stream(args)
                                .map(x -> "%s")
                                .collect(Collectors.joining(" "))
                                , args).asInfo());
        try {
            return r.call();
        } catch (Exception ex) {
            RuntimeException u = NExceptions.ofUncheckedException(ex);
            NLog.of(NOpsLog.class)
                    .log(NMsg.ofC("ERROR : %s . " + Arrays.stream(args).map(x -> "%s")
                            .collect(Collectors.joining(" ")), NArrays.concat(u, args)).asSevere(u));
            throw u;
        } finally {
            NLog.of(NOpsLog.class).log(NMsg.ofC("FINISHED " + Arrays.stream(args)
                            .map(x -> "%s")
                            .collect(Collectors.joining(" "))
                    , args).asInfo());
        }
    }
}
