/*
 * Fetches and publishes Apache site configuration files by delegating each transfer to one shared
 * GitOpsBox. open hands the url and base to that box and close is passed through to it, so open
 * comes before any pullSite or pushSite call.
 */
package net.obnevex.nops.box.srv;

import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nops.box.scm.GitOpsBox;
import net.obnevex.nuts.io.NPath;

public class Apache2Box implements NOpsBox {

    private NPath gitWorkspace;
    private NPath remoteWorkspace;
    private NPath base;
    private GitOpsBox gitops = new GitOpsBox();

    public void open(String url, String base) {
        gitops.open(url, base);
    }

    public void close() {
        gitops.close();
    }


    /**
     * download the site config from $remote://etc/apache2/sites-enabled to workspace/${base}
     */
    public void pullSite(String base,String name) {
        // The base is set on the shared GitOpsBox before every transfer, so the latest call's base
        // applies. The name gets .conf appended, e.g. blog becomes
        // /etc/apache2/sites-enabled/blog.conf.
        gitops.setBase(base);
        gitops.downloadDeployment("/etc/apache2/sites-enabled/" + name+".conf");
    }

    /**
     * publish the site config to /etc/apache2/sites-enabled
     */
    public void pushSite(String base,String name) {
        gitops.setBase(base);
        gitops.uploadDeployment("/etc/apache2/sites-enabled/" + name+".conf");
    }
}
