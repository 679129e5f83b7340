/*
 * Holds the settings of one delivery and carries it out. deploy runs the deploy strategy's
 * beforeDeploy, uploads the artifact over SSH, runs afterDeploy, then asks the status strategy.
 * Both strategies receive the box itself and read the remote connection, OS family, folder, url
 * and log file through its getters. deployStrategy and artifact must be set before deploy, while
 * appStatusStrategy may stay null.
 */
package net.obnevex.nops.module.deliver;

import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nops.box.sys.SshBox;
import net.obnevex.nuts.core.NOsFamily;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.net.NConnectionString;

/**
 * deploys a local artifact into the running folder of a remote host: deploy strategy's beforeDeploy, upload
 * (SshBox at the remote connection's user@host; REMOTE_PORT and REMOTE_SSH_OPTIONS still apply), afterDeploy,
 * then the status strategy's check.
 */
public class DeliverBox implements NOpsBox {
    private NConnectionString remoteConnection;
    private NOsFamily remoteOsFamily;
    private String remoteRunningFolder;
    private String appName;
    private String url;
    /**
     * Has a setter as well as a getter, so a strategy or the caller can record the log of the last
     * start, which the status check can then read.
     */
    private NPath lastStartedLogFile;
    private NPath artifact;
    private DeployStrategy deployStrategy;
    private DeployAppStatusStrategy appStatusStrategy;

    /** true when the app runs after the deploy (or when there is no status strategy) */
    public boolean deploy() {
        deployStrategy.beforeDeploy(this);
        SshBox ssh = new SshBox() {
            @Override
            public String connexion() {
                return remoteConnection.userName() + "@" + remoteConnection.host();
            }
        };
        // The target is the remote running folder plus the artifact's file name, joined with "/"
        // whatever the remote OS family is.
        ssh.upload(artifact, remoteRunningFolder + "/" + artifact.name());
        deployStrategy.afterDeploy(this);
        // A null status strategy short-circuits to true, so no remote check is made.
        return appStatusStrategy == null || appStatusStrategy.testRemoteRunningApp(this);
    }

    public NConnectionString getRemoteConnection() {
        return remoteConnection;
    }

    public DeliverBox setRemoteConnection(NConnectionString remoteConnection) {
        this.remoteConnection = remoteConnection;
        return this;
    }

    public NOsFamily getRemoteOsFamily() {
        return remoteOsFamily;
    }

    public DeliverBox setRemoteOsFamily(NOsFamily remoteOsFamily) {
        this.remoteOsFamily = remoteOsFamily;
        return this;
    }

    public String getRemoteRunningFolder() {
        return remoteRunningFolder;
    }

    public DeliverBox setRemoteRunningFolder(String remoteRunningFolder) {
        this.remoteRunningFolder = remoteRunningFolder;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public DeliverBox setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public DeliverBox setUrl(String url) {
        this.url = url;
        return this;
    }

    public NPath getLastStartedLogFile() {
        return lastStartedLogFile;
    }

    public DeliverBox setLastStartedLogFile(NPath lastStartedLogFile) {
        this.lastStartedLogFile = lastStartedLogFile;
        return this;
    }

    public DeliverBox setArtifact(NPath artifact) {
        this.artifact = artifact;
        return this;
    }

    public DeliverBox setDeployStrategy(DeployStrategy deployStrategy) {
        this.deployStrategy = deployStrategy;
        return this;
    }

    public DeliverBox setAppStatusStrategy(DeployAppStatusStrategy appStatusStrategy) {
        this.appStatusStrategy = appStatusStrategy;
        return this;
    }
}
