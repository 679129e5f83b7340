/*
 * Converts forward slashes in a path to Windows backslashes.
 */
package net.obnevex.nops.util;

public class WinUtils {

    public static String toWinPath(String path) {
        return path.replace("/", "\\");
    }
}
