// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

import java.util.ArrayList;
import java.util.List;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.net.NConnectionString;
import net.obnevex.nuts.util.NStream;

/**
 * Lists and kills processes of the local host (ProcessHandle) or of a remote host reached with
 * the system ssh client at user@host: {@code ps} there, or PowerShell on a Windows host.
 */
public class NPs {
    private static final String WIN_PS = "powershell -Command \"Get-CimInstance Win32_Process | ForEach-Object"
            + " { [string]$_.ProcessId + [char]9 + $_.Name + [char]9 + $_.CommandLine }\"";
    private NConnectionString where;

    public static NPs of() {
        return new NPs();
    }

    /** The host whose processes are listed; null for the local host. */
    public NPs at(NConnectionString where) {
        this.where = where;
        return this;
    }

    public NStream<NPsInfo> getResultList() {
        List<NPsInfo> all = new ArrayList<>();
        if (where == null) {
            ProcessHandle.allProcesses().forEach(p -> {
                String cmd = p.info().command().orElse("");
                all.add(new NPsInfo(String.valueOf(p.pid()), cmd.substring(cmd.lastIndexOf('/') + 1),
                        p.info().commandLine().orElse(cmd)));
            });
            return NStream.ofIterator(all.iterator());
        }
        NExec e = remote("ps", "-eo", "pid,comm,args");
        if (e.exitCode() == 0) {
            // columns are aligned under the header "PID COMMAND COMMAND"
            String[] lines = e.grabbedOut().split("\\R");
            int argsAt = lines[0].lastIndexOf("COMMAND");
            for (int i = 1; i < lines.length; i++) {
                String l = lines[i];
                String[] pidName = l.substring(0, Math.min(argsAt, l.length())).trim().split("\\s+", 2);
                if (pidName.length == 2) {
                    all.add(new NPsInfo(pidName[0], pidName[1].trim(), l.length() > argsAt ? l.substring(argsAt).trim() : ""));
                }
            }
        } else {
            for (String l : remote(WIN_PS).failFast().grabbedOut().split("\\R")) {
                String[] c = l.split("\t", 3);
                if (c.length == 3) {
                    all.add(new NPsInfo(c[0].trim(), c[1].trim(), c[2].trim()));
                }
            }
        }
        return NStream.ofIterator(all.iterator());
    }

    private NExec remote(String... command) {
        String user = where.userName() == null ? "" : where.userName() + "@";
        return NExec.of("ssh", user + where.host()).command(command).grabOut().run();
    }

    public boolean isSupportedKillProcess() {
        return true;
    }

    /** Kills by force: local ProcessHandle, remote {@code kill -9} (or {@code taskkill /F} on Windows). */
    public boolean killProcess(String pid) {
        if (where == null) {
            return ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::destroyForcibly).orElse(false);
        }
        return remote("kill", "-9", pid).exitCode() == 0 || remote("taskkill", "/F", "/PID", pid).exitCode() == 0;
    }
}
