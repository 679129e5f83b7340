/*
 * Controls a Tomcat installation under tomcatHome, either on this machine or over SSH depending on
 * the remote flag. It starts and stops Tomcat, clears its logs, and deploys war or zip files into
 * webapps. shell() builds a new ShBox or SshBox on every call. start, stop, pids and rmlogs first
 * require a non-blank tomcatHome. redeploy uses three flags to choose whether to archive the
 * current target into an old folder beside the source, remove it, and copy or unzip the new file,
 * in that order.
 */
package net.obnevex.nops.box.srv;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nops.box.sys.ShBox;
import net.obnevex.nops.box.sys.ShellBox;
import net.obnevex.nops.box.sys.SshBox;
import net.obnevex.nuts.core.NWorkspace;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NAssert;

public class TomcatBox implements NOpsBox {

    private String tomcatHome;
    /**
     * When true, commands go through SshBox, and the Windows branches of start and stop are never
     * taken.
     */
    private boolean remote;

    public boolean isRemote() {
        return remote;
    }

    public TomcatBox setRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    public String getTomcatHome() {
        return tomcatHome;
    }

    public TomcatBox setTomcatHome(String tomcatHome) {
        this.tomcatHome = tomcatHome;
        return this;
    }

    private void checkConfig() {
        NAssert.requireNonBlank(tomcatHome, "tomcatHome");
    }

    public TomcatBox rmlogs() {
        checkConfig();
        shell().rm(tomcatHome + "/logs/*");
        return this;
    }

    public TomcatBox start() {
        checkConfig();
        // The Windows batch scripts are used only for a local Tomcat on a Windows OS; a remote
        // host is always driven with the .sh scripts.
        if (!isRemote() && NWorkspace.of().getOsFamily().isWindow()) {
            shell().exec("cmd", "/c", "start", tomcatHome + "/bin/startup.bat");
        } else {
            shell().exec(tomcatHome + "/bin/startup.sh");
        }
        return this;
    }

    public List<String> pids() {
        checkConfig();
        // tomcatHome is resolved before it goes into the grep, so placeholders in it match the
        // real path on the process command line. The grep -v removes the grep java process itself,
        // and awk keeps the PID column.
        String output = shell().execRawAsStr("ps -ef | grep java | grep " + NOps.of().resolve(tomcatHome) + " | grep 'org.apache.catalina.startup.Bootstrap start' | grep -v 'grep java' | awk '{print $2}'");
        // The output is split on spaces and line breaks, with empty pieces dropped; e.g.
        // "123\n456\n" gives [123, 456].
        return Arrays.stream(output.split("[ \n\r]")).filter(x -> x.length() > 0).collect(Collectors.toList());
    }

    public TomcatBox stop() {
        checkConfig();
        if (!isRemote() && NWorkspace.of().getOsFamily().isWindow()) {
            shell().exec("cmd", "/c", "start", tomcatHome + "/bin/shutdown.bat");
        } else {
            shell().exec(NOps.of().resolve(tomcatHome) + "/bin/shutdown.sh");
            // pids() runs right after the shutdown script returns, so any matching Tomcat process
            // still listed at that moment is killed.
            shell().kill(pids().toArray(new String[0]));
        }
        return this;
    }

    public void archive(String srcPath, String targetName) {
        // The flag order is undeploy, archive, deploy, so this call only copies the current
        // deployment into the old folder.
        redeploy(srcPath, targetName, false, true, false);
    }

    public void undeploy(String srcPath, String targetName) {
        redeploy(srcPath, targetName, true, false, false);
    }

    public void deploy(String srcPath, String targetName) {
        redeploy(srcPath, targetName, false, false, true);
    }

    public void redeploy(String srcPath, String targetName) {
        redeploy(srcPath, targetName, true, true, true);
    }

    public void redeploy(String srcPath, String targetName, boolean undeploy, boolean archive, boolean deploy) {
        // Example: /opt/rel/app-1.2.war splits into deployFolder /opt/rel and srcName app-1.2.war,
        // with old copies kept in /opt/rel/old. A path without '/' is rejected.
        int idx = srcPath.lastIndexOf('/');
        if (idx < 0) {
            throw new IllegalArgumentException("illegal srcPath");
        }
        String deployFolder = srcPath.substring(0, idx);
        String srcName = srcPath.substring(idx + 1);
        String oldFolder = deployFolder + "/old";
        shell().mkdirs(oldFolder);
        String tomcatWebApps = tomcatHome + "/webapps";
        if (archive) {
            if (shell().exists(tomcatWebApps + "/" + targetName)) {
                // An existing archived copy is never overwritten, so the first archived version is
                // kept across repeated redeploys.
                if (!shell().exists(oldFolder + "/" + targetName)) {
                    NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] %s", "tomcat", "archive", targetName));
                    shell().cp(tomcatWebApps + "/" + targetName, oldFolder + "/" + targetName);
                }
            }
        }
        if (undeploy) {
            boolean folderFound = false;
            String explodedFolder = null;
            // For a .war target, the unpacked folder of the same name without .war is recorded
            // before the war itself is removed.
            if (targetName.endsWith(".war")) {
                String appName = targetName.substring(0, targetName.length() - ".war".length());
                explodedFolder = tomcatWebApps + "/" + appName;
                folderFound = shell().exists(explodedFolder);
            }
            if (shell().exists(tomcatWebApps + "/" + targetName)) {
                NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] %s", moduleName(), "undeploy", targetName));
                shell().rm(tomcatWebApps + "/" + targetName);
            }
            if (folderFound) {
                // give tomcat time to remove the exploded folder itself
                for (int i = 0; i < 10; i++) {
                    if (shell().exists(explodedFolder)) {
                        NOps.of().sleepSeconds(2);
                    }
                }
                shell().rm(explodedFolder);
            }
        }
        if (deploy) {
            if (srcName.endsWith(".war")) {
                NLog.ofScoped(getClass()).log(NMsg.ofC("%s %s %s", moduleName(), "deploy war", srcName));
                String targetNameWar = targetName;
                // .war is added when missing, with the check ignoring case; e.g. target ROOT
                // becomes ROOT.war.
                if(!targetNameWar.toLowerCase().endsWith(".war")){
                    targetNameWar=targetNameWar+".war";
                }
                shell().cp(deployFolder + "/" + srcName, tomcatWebApps + "/" + targetNameWar);
            } else if (srcName.endsWith(".zip")) {
                NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] %s", moduleName(), "deploy zip", srcName));
                // Remote zips are extracted by the unzip command on the host, where -o overwrites
                // existing files. Local zips are extracted by ShBox.unzipFolder into
                // webapps/targetName.
                if (isRemote()) {
                    shell().exec("unzip", "-o", deployFolder + "/" + srcName, "-d", tomcatWebApps + "/" + targetName);
                } else {
                    ShBox sh = new ShBox();
                    sh.unzipFolder(deployFolder + "/" + srcName, tomcatWebApps + "/" + targetName);
                }
            } else {
                // Any other extension fails only when deploy is true, after archiving and
                // undeploying have already run.
                throw new IllegalArgumentException("not supported " + srcPath);
            }
        }
    }

    private String moduleName() {
        return isRemote() ? "remote-tomcat" : "local-tomcat";
    }

    private ShellBox shell() {
        return (isRemote() ? new SshBox() : new ShBox());
    }
}
