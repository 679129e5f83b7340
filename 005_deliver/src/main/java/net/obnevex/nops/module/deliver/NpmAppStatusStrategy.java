/*
 * Checks that an application answers over HTTP. PowerShell on the remote host, reached through
 * ssh, requests the deliver box's URL and prints only the status code. The captured output,
 * trimmed, must be exactly 200; any other code or text counts as not running.
 */
package net.obnevex.nops.module.deliver;

import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.text.NMsg;

public class NpmAppStatusStrategy implements DeployAppStatusStrategy {
    @Override
    public boolean testRemoteRunningApp(DeliverBox deliverBox) {
        String url = deliverBox.getUrl();
        try {
            String output = NExec.ofSystem()
                    .command("ssh",
                            NMsg.ofC("%s@%s",
                                            deliverBox.getRemoteConnection().userName(),
                                            deliverBox.getRemoteConnection().host())
                                    .toString(),
                            "powershell -Command \"(Invoke-WebRequest -Uri '" + url + "' -UseBasicParsing).StatusCode\"")
                    .grabOut() // Capture la sortie standard
                    .run()
                    .grabbedAll();

            // Si la réponse contient "200", l'URL est accessible
            return output.trim().equals("200");
        } catch (Exception e) {
            // Any exception from the ssh run or from capturing its output is printed and turned
            // into false, so callers only ever get a boolean.
            System.out.println("Erreur: " + e.getMessage());
            return false;
        }
    }
}
