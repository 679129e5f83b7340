/*
 * Kills the running copy of an application on the remote host before deployment, and does nothing
 * afterwards. The remote process list is filtered with a predicate that must be set first, either
 * directly or built from words. A pid is killed only when exactly one process matches and the
 * process tool for that connection supports killing.
 */
package net.obnevex.nops.module.deliver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.obnevex.nuts.expr.NGlob;
import net.obnevex.nuts.io.NPs;
import net.obnevex.nuts.io.NPsInfo;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NStringUtils;

public class ProcessBasedDeployStrategy implements DeployStrategy {
    /**
     * Stays null until one of the setters runs; getRemoteAppPid fails its assertion while it is
     * null, so beforeDeploy needs a filter set beforehand.
     */
    private Predicate<NPsInfo> runningProcessFilter;

    @Override
    public void beforeDeploy(DeliverBox deliverBox) {
        killLastRemoteApp(deliverBox);
    }

    @Override
    public void afterDeploy(DeliverBox deliverBox) {
    }

    /**
     * Returns true only when a unique pid was found, killing is supported and killProcess reports
     * success. No kill is attempted when the pid is null or killing is unsupported, and
     * beforeDeploy ignores the result.
     */
    protected boolean killLastRemoteApp(DeliverBox deliverBox) {
        boolean ok = false;
        String remoteAppPid = getRemoteAppPid(deliverBox);
        NPs ps = NPs.of().at(deliverBox.getRemoteConnection());
        if (remoteAppPid != null && ps.isSupportedKillProcess()) {
            ok = ps.killProcess(remoteAppPid);
        }
        return ok;
    }

    private String getRemoteAppPid(DeliverBox deliverBox) {
        // List the remote processes and keep the single one matching the filter
        List<NPsInfo> list = NPs.of()
                .at(deliverBox.getRemoteConnection())
                .getResultList()
                .toList();
        List<String> pids = new ArrayList<>();
        NAssert.requireNamedNonNull(runningProcessFilter, "runningProcessFilter");
        for (NPsInfo p : list) {
            if (runningProcessFilter.test(p)) {
                pids.add(p.pid());
            }
        }
        // Zero matches and several matches both give null with a log line, so an ambiguous filter
        // kills nothing rather than a guessed process; two processes both matching "myapp" yield
        // no pid.
        if (pids.isEmpty()) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("No matching process found"));
            return null;
        } else if (pids.size() > 1) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("too many matching processes"));
            return null;
        } else {
            return pids.get(0);
        }
    }

    public Predicate<NPsInfo> getRunningProcessFilter() {
        return runningProcessFilter;
    }

    /**
     * Every word must match either the process name or its command line, and any single field is
     * enough for that word. With "java" and "app.jar", a process named java.exe whose command line
     * contains app.jar passes, while one without app.jar fails. With no words at all, every
     * process passes.
     */
    public ProcessBasedDeployStrategy setRunningProcessFilter(String... words) {
        this.runningProcessFilter = new Predicate<NPsInfo>() {
            @Override
            public boolean test(NPsInfo nPsInfo) {
                for (String part : words) {
                    boolean found = false;
                    NGlob nGlob = NGlob.of();
                    String trimmedName = NStringUtils.strip(nPsInfo.name());
                    String trimmedCommandLine = NStringUtils.strip(nPsInfo.cmdLine());
                    // Glob words are wrapped in .* so they can match anywhere in the text, and the
                    // second pattern repeats the test ignoring case.
                    if (nGlob.isGlob(part)) {
                        Pattern p = Pattern.compile(".*" + nGlob.toPatternString(part) + ".*");
                        Pattern pl = Pattern.compile(".*" + nGlob.toPatternString(part) + ".*", Pattern.CASE_INSENSITIVE);
                        if (p.matcher(trimmedName).matches()
                                || pl.matcher(trimmedName).matches()) {
                            found = true;
                        } else if (p.matcher(trimmedCommandLine).matches()
                                || pl.matcher(trimmedCommandLine).matches()) {
                            found = true;
                        }
                    } else {
                        // Plain words are substring tests, first in exact case, then with both
                        // sides lowered, so "JAVA" matches a process named java.exe.
                        if (trimmedName.contains(part)) {
                            found = true;
                        } else if (trimmedCommandLine.contains(part)) {
                            found = true;
                        } else if (trimmedName.toLowerCase().contains(part.toLowerCase())) {
                            found = true;
                        } else if (trimmedCommandLine.toLowerCase().contains(part.toLowerCase())) {
                            found = true;
                        }
                    }
                    // Stops at the first word that matches neither field.
                    if (!found) {
                        return false;
                    }
                }
                return true;
            }
        };
        return this;
    }

    /**
     * Replaces any filter built from words; passing null puts the strategy back in the state where
     * beforeDeploy fails its assertion.
     */
    public ProcessBasedDeployStrategy setRunningProcessFilter(Predicate<NPsInfo> runningProcessFilter) {
        this.runningProcessFilter = runningProcessFilter;
        return this;
    }
}
