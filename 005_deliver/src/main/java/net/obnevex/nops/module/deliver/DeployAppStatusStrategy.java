/*
 * Contract for reporting whether the application on the deliver box's remote host is running.
 */
package net.obnevex.nops.module.deliver;

public interface DeployAppStatusStrategy {
    boolean testRemoteRunningApp(DeliverBox deliverBox);
}
