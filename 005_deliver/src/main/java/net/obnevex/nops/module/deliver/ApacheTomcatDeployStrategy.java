/*
 * Reuses the service-based strategy, only fixing the service name it passes on.
 */
package net.obnevex.nops.module.deliver;

public class ApacheTomcatDeployStrategy extends ServiceBasedDeployStrategy {
    public ApacheTomcatDeployStrategy() {
        setServiceName("apache-tomcat");
    }


}
