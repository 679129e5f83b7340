/*
 * Static factories that each return a new strategy instance, so callers can choose one by name
 * without calling constructors. Nothing is cached, so two calls give two distinct objects. The
 * process-based and jar strategies still need a running-process filter before beforeDeploy is
 * called.
 */
package net.obnevex.nops.module.deliver;

public class DeployStrategies {
    public static ApacheHttpdDeployStrategy apacheHttpdDeployStrategy(){
        return new ApacheHttpdDeployStrategy();
    }
    public static SpringBootAppStatusStrategy springBootAppStatusStrategy(){
        return new SpringBootAppStatusStrategy();
    }
    public static NpmAppStatusStrategy npmAppStatusStrategy(){
        return new NpmAppStatusStrategy();
    }
    public static ApacheTomcatDeployStrategy apacheTomcatDeployStrategy(){
        return new ApacheTomcatDeployStrategy();
    }
    public static JarDeployStrategy jarDeployStrategy(){
        return new JarDeployStrategy();
    }
    public static ProcessBasedDeployStrategy processBasedDeployStrategy(){
        return new ProcessBasedDeployStrategy();
    }
    public static ServiceBasedDeployStrategy serviceBasedDeployStrategy(){
        return new ServiceBasedDeployStrategy();
    }


}
