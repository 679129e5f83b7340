// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.text;

/** Object that NMsg.ofC renders through its message. */
public interface NMsgFormattable {
    NMsg toMsg();
}
