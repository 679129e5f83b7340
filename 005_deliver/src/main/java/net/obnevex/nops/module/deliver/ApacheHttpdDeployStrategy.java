/*
 * Stops a named service on the remote host before deployment and starts it again afterwards. Each
 * command runs through the local ssh client against user@host, taken from the deliver box's remote
 * connection. The constructor passes the name to setServiceName, and the commands read it back
 * through getServiceName. The remote OS family chooses between net start/stop inside PowerShell
 * and systemctl.
 */
package net.obnevex.nops.module.deliver;

import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.text.NMsg;

public class ApacheHttpdDeployStrategy extends ServiceBasedDeployStrategy{

    public ApacheHttpdDeployStrategy() {
        setServiceName("Apache2.4");
    }

    @Override
    public void beforeDeploy(DeliverBox deliverBox) {
        stopService(deliverBox);
    }

    @Override
    public void afterDeploy(DeliverBox deliverBox) {
        startService(deliverBox);
    }

    @Override
    public void startService(DeliverBox deliverBox) {
        // Only WINDOWS and LINUX are handled; for any other OS family the switch runs no command,
        // so the service is left as it is.
        switch (deliverBox.getRemoteOsFamily()){
            case WINDOWS:{
                // The whole remote command is a single ssh argument; the inner quotes keep net
                // start and the service name together as one -Command value for PowerShell.
                NExec.ofSystem()
                        .command("ssh",NMsg.ofC("%s@%s"
                                ,deliverBox.getRemoteConnection().userName(),deliverBox.getRemoteConnection().host())
                                .toString(),"powershell -Command \"net start " + getServiceName()+"\"")
                        .failFast(true)
                        .run();
                break;
            }
            case LINUX:{
                NExec.ofSystem()
                        .command("ssh",NMsg.ofC("%s@%s"
                                ,deliverBox.getRemoteConnection().userName(),deliverBox.getRemoteConnection().host())
                                .toString(),"systemctl start " + getServiceName() )
                        .failFast(true)
                        .run();
                break;
            }
        }
    }

    @Override
    public void stopService(DeliverBox deliverBox) {
        // Mirrors startService with stop commands; beforeDeploy calls it, so the service is
        // stopped before the deployment goes on.
        switch (deliverBox.getRemoteOsFamily()){
            case WINDOWS:{
                NExec.ofSystem()
                        .command("ssh",NMsg.ofC("%s@%s"
                                        ,deliverBox.getRemoteConnection().userName(),deliverBox.getRemoteConnection().host())
                                        .toString(),"powershell -Command \"net stop " + getServiceName()+"\"")
                        .failFast(true)
                        .run();
                break;
            }
            case LINUX:{
                NExec.ofSystem()
                        .command("ssh",NMsg.ofC("%s@%s"
                                        ,deliverBox.getRemoteConnection().userName(),deliverBox.getRemoteConnection().host())
                                        .toString(),"systemctl stop " + getServiceName() )
                        .failFast(true)
                        .run();
                break;
            }
        }    }
}
