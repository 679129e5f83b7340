// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 digest, as lower-case hex text (stable across runs). */
public class NDigest {
    private byte[] source = new byte[0];

    public static NDigest of() {
        return new NDigest();
    }

    public NDigest source(byte[] bytes) {
        source = bytes;
        return this;
    }

    public String computeString() {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
