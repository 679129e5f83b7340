package net.obnevex.nops.module.deliver;

import net.obnevex.nops.NOps;
import net.obnevex.nops.util.CommonDateFormat;
import net.obnevex.nops.util.WinUtils;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

public class JarDeployStrategy extends ProcessBasedDeployStrategy {

    @Override
    public void afterDeploy(DeliverBox deliverBox) {
        startRemoteApp(deliverBox);
    }
    public void startRemoteApp(DeliverBox deliverBox) {
        // Définir le dossier et le nom du fichier
        NPath logsFolder = NPath.of(
                deliverBox.getRemoteRunningFolder() + "/logs"
        );
        // on the remote host, where the start command below writes its log
        NExec.ofSystem("ssh", NMsg.ofC("%s@%s", deliverBox.getRemoteConnection().userName(),
                deliverBox.getRemoteConnection().host()).toString(), "cmd /c mkdir " + WinUtils.toWinPath(logsFolder.toString())).run();

        String logFileName = String.format("%s-%s.log", deliverBox.getAppName(),
                NOps.of().formatInstant(CommonDateFormat.CURR_DATETIME_ZIPPED));
        NPath logFile = logsFolder.resolve(logFileName);

        // Commande à exécuter après la connexion SSH
        String batFilePath = deliverBox.getRemoteRunningFolder() + "/" + deliverBox.getAppName() + ".bat";
        // Utiliser le format de WinUtils.toWinPath(logFile)
        String remoteCommand = NMsg.ofC(
                "cmd /c %s > %s 2>&1",
                WinUtils.toWinPath(batFilePath),
                WinUtils.toWinPath(logFile.toString())
        ).toString();

        // Construire et exécuter la commande système
        NExec.ofSystem(
                        "ssh",
                        NMsg.ofC("%s@%s",
                                deliverBox.getRemoteConnection().userName(),
                                deliverBox.getRemoteConnection().host()
                        ).toString(),
                        remoteCommand
                )
                .run();

        deliverBox.setLastStartedLogFile(logFile);
    }
}
