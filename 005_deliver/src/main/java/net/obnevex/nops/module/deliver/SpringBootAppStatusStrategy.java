/*
 * Decides whether a freshly started application is up by waiting a fixed delay, reading over ssh
 * the log file recorded in the deliver box, and searching it for start-up markers. Without a
 * recorded log file it answers false. The log path comes from a start step that stores it, such as
 * JarDeployStrategy.startRemoteApp.
 */
package net.obnevex.nops.module.deliver;

import net.obnevex.nops.NOps;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

public class SpringBootAppStatusStrategy implements DeployAppStatusStrategy {
    @Override
    public boolean testRemoteRunningApp(DeliverBox deliverBox) {
        // The 180-second wait comes before the null check, so even a box without a log file blocks
        // for three minutes.
        NOps.of().sleepSeconds(180); // attendre le démarrage de l'application
        NPath logPath = deliverBox.getLastStartedLogFile();
        if (logPath == null) {
            return false;
        } else {
            // Commande PowerShell pour lire le fichier de log à distance
            String logContent = NExec.ofSystem()
                    .command("ssh",
                            NMsg.ofC("%s@%s",
                                            deliverBox.getRemoteConnection().userName(),
                                            deliverBox.getRemoteConnection().host())
                                    .toString(),
                            "powershell -Command \"Get-Content '" + logPath + "'\"")
                    .grabOut()
                    .run()
                    .grabbedOut();

            // Lowering the whole log makes the marker tests case-insensitive, which is why every
            // marker below is written in lower case.
            String lower = logContent.toLowerCase();

            // Vérifier si l'application a démarré avec succès
            if (lower.contains("protos rocks!")
                    || lower.contains("app started!")
                    || lower.contains("completed initialization in")
                    || lower.contains("app started in")) {
                return true;
            }

            // Vérifier si l'application a échoué
            if (lower.contains("application failed to start")
                    || lower.contains("error starting applicationcontext")
                    || lower.contains("beancreationexception")
                    || lower.contains("address already in use")
                    || lower.contains("outofmemoryerror")) {
                return false;
            }

            return false;
        }
    }
}
