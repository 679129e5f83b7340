// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.core;

public enum NOsFamily {
    WINDOWS, LINUX, MACOS, UNIX;

    public boolean isWindow() { return this == WINDOWS; }
}
