package net.obnevex.nops;

import net.obnevex.nops.api.NOpsAction;
import net.obnevex.nops.api.NOpset;
import net.obnevex.nops.api.NOpsetInfo;
import net.obnevex.nuts.io.NOut;

/**
 * opset of a library loaded by id in the tests
 */
@NOpsetInfo(name = "Lib")
public class LibOpset implements NOpset {
    @NOpsAction
    public void ping() {
        NOut.println("pong");
    }
}
