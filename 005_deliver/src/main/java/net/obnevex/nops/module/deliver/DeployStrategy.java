/*
 * Two hooks, before and after, that a strategy implements to act on a deliver box.
 */
package net.obnevex.nops.module.deliver;

public interface DeployStrategy {
    void beforeDeploy(DeliverBox deliverBox);

    void afterDeploy(DeliverBox deliverBox);
}
