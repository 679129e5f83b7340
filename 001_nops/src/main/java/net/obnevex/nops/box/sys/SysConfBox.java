/*
 * Mirrors remote files and command output from the SshBox host into a local tree under the
 * RCONF_ROOT variable, which the constructor stores through NOps for the $RCONF_ROOT path strings.
 * pullFile downloads each non-blank path to actual/<host>/fs/<path>; pullState, used by the httpd
 * and firewalld shortcuts, saves a command's SSH output to actual/<host>/state/<name>. Public
 * methods return this for chaining.
 */
package net.obnevex.nops.box.sys;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nuts.command.NExecCmd;
import net.obnevex.nuts.io.NExecOutput;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;

public class SysConfBox implements NOpsBox {
    private String rconfRoot = "/home/user/env/rconf";

    public SysConfBox() {
        NOps.of().set("RCONF_ROOT", rconfRoot);
    }

    private void checkConfig() {

    }

    public SysConfBox pullFile(String... paths) {
        checkConfig();
        SshBox ssh = new SshBox();
        String base = "$RCONF_ROOT/actual/" + ssh.getHost() + "/fs";
        ShBox sh = new ShBox();

        for (String path : paths) {
            if (!NBlankable.isBlank(path)) {
                String localFile = base + "/" + path;
                NLog.ofScoped(getClass()).log(NMsg.ofC("##pull-file## %s", path));
                // The remote path is mirrored under base, so its parent directories must exist
                // before the download writes the file.
                sh.mkParentDirs(localFile);
                ssh.downloadFile(path, localFile);
            }
        }
        return this;
    }

    public SysConfBox pullStateHttpd() {
        pullState("httpd", "httpd -S");
        return this;
    }

    public SysConfBox pullStateFirewalld() {
        pullState("firewalld", "firewall-cmd --list-all");
        return this;
    }

    public SysConfBox pullState(String name, String command) {
        // Sets the $name variable used in the output path below; it must be set before that path
        // is resolved.
        NOps.of().set("name", name);
        NLog.ofScoped(getClass()).log(NMsg.ofC("##exec## %s", command));
        checkConfig();
        SshBox ssh = new SshBox();
        ShBox sh = new ShBox();
        sh.mkdirs("$RCONF_ROOT/actual/" + ssh.getHost() + "/state");
        NExecCmd.of().system()
                .addCommand(ssh.sshCommand(NOps.of().resolve(command)))
                .setOut(NExecOutput.ofPath(NOps.of().path("$RCONF_ROOT/actual/" + ssh.getHost() + "/state/$name")))
                .failFast()
                .run();
        return this;
    }

}
