/*
 * Builds the lowercase hex string of a SHA-1 digest.
 */
package com.apptimize;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names a payload by the hex of its SHA-1 digest.
 */
class HexEncoder {
    static String encode(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                // %02x pads to two digits and treats the byte as unsigned, so -1 gives "ff" and 5
                // gives "05"; 20 digest bytes make 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
