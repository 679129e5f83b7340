// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import net.obnevex.nuts.text.NMsg;

public class NIllegalArgumentException extends IllegalArgumentException {
    public NIllegalArgumentException(NMsg msg) {
        this(msg, null);
    }

    public NIllegalArgumentException(NMsg msg, Throwable cause) {
        super(msg == null ? null : msg.toString(), cause);
    }
}
