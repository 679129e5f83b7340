// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.log;

/** Purpose of a message (NMsg.withIntent); FAIL is set by NMsg.asSevere/asFineFail. */
public enum NMsgIntent { INIT, SUCCESS, FAIL }
