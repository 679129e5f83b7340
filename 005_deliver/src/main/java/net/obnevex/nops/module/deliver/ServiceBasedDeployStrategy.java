/*
 * Turns a deploy into a stop of one remote service before the upload and a start after it, each
 * sent as a single ssh command to the box's user@host. With failFast, a failing command throws,
 * and that throw ends the deploy.
 */
package net.obnevex.nops.module.deliver;

import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.core.NOsFamily;
import net.obnevex.nuts.text.NMsg;

/**
 * stops a service of the remote host before the deploy and starts it after, over ssh:
 * net stop|start through powershell on Windows, systemctl stop|start elsewhere.
 */
public class ServiceBasedDeployStrategy implements DeployStrategy {
    private String serviceName;

    @Override
    public void beforeDeploy(DeliverBox deliverBox) {
        stopService(deliverBox);
    }

    @Override
    public void afterDeploy(DeliverBox deliverBox) {
        startService(deliverBox);
    }

    public void startService(DeliverBox deliverBox) {
        serviceCommand(deliverBox, "start");
    }

    public void stopService(DeliverBox deliverBox) {
        serviceCommand(deliverBox, "stop");
    }

    /**
     * Any OS family other than WINDOWS, null included, gets systemctl; for example, "start" with
     * service Apache2.4 on Windows sends powershell -Command "net start Apache2.4".
     */
    protected void serviceCommand(DeliverBox deliverBox, String action) {
        String command = deliverBox.getRemoteOsFamily() == NOsFamily.WINDOWS
                ? "powershell -Command \"net " + action + " " + getServiceName() + "\""
                : "systemctl " + action + " " + getServiceName();
        NExec.ofSystem()
                .command("ssh", NMsg.ofC("%s@%s"
                        , deliverBox.getRemoteConnection().userName(), deliverBox.getRemoteConnection().host())
                        .toString(), command)
                .failFast(true)
                .run();
    }

    public String getServiceName() {
        return serviceName;
    }

    public ServiceBasedDeployStrategy setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }
}
