package net.obnevex.nops;

import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.io.NErr;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NExceptions;

/**
 * starts nops: runs the opset action given on the command line, or lists them all
 */
public class NOpsMain {
    public static void main(String[] args) {
        NApp.of().setArgs(args);
        try {
            NOps.of().setDefaultsEnv().runInteractiveGroups();
        } catch (RuntimeException e) {
            NErr.println(NMsg.ofC("error : %s", NExceptions.getErrorMessage(e)));
            System.exit(1);
        }
    }
}
