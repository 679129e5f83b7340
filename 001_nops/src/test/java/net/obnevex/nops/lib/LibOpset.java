package net.obnevex.nops.lib;

import net.obnevex.nops.api.NOpsAction;
import net.obnevex.nops.api.NOpsBeforeEachAction;
import net.obnevex.nops.api.NOpset;
import net.obnevex.nops.api.NOpsetInfo;
import net.obnevex.nuts.io.NOut;

/**
 * opset of a library loaded by id in the tests, outside the package of NOps
 */
@NOpsetInfo(name = "Lib")
public class LibOpset implements NOpset {
    @NOpsBeforeEachAction
    protected void ready() {
        NOut.println("ready");
    }

    @NOpsAction
    public void ping() {
        NOut.println("pong");
    }
}
