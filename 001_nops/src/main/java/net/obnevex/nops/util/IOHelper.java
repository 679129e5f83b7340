/*
 * Compares the contents of two paths: it checks the lengths first, then reads both streams in
 * 1024-byte chunks and compares byte by byte.
 */
package net.obnevex.nops.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.obnevex.nuts.io.NPath;

public class IOHelper {

    public static boolean sameContent(NPath a, NPath b) {
        // When either path does not exist, the comparison is skipped and the method falls through
        // to return true only when neither exists.
        if (a.exists() && b.exists()) {
            long al = a.contentLength();
            long bl = b.contentLength();
            if (al != bl) {
                return false;
            } else {
                try (InputStream ais = a.inputStream(); DataInputStream bis = new DataInputStream(b.inputStream());) {
                    while (true) {
                        byte[] ab = new byte[1024];
                        byte[] bb = new byte[1024];
                        int c = ais.read(ab);
                        if (c <= 0) {
                            break;
                        } else {
                            try {
                                // readFully demands from b exactly as many bytes as a just gave; a
                                // shortfall ends in an exception and a false result.
                                bis.readFully(bb, 0, c);
                            } catch (Exception ex) {
                                return false;
                            }
                            for (int i = 0; i < c; i++) {
                                if (ab[i] != bb[i]) {
                                    return false;
                                }
                            }
                        }
                    }
                    return true;

                } catch (IOException ex) {
                    return false;
                }
            }
        }
        return !a.exists() && !b.exists();
    }
}
