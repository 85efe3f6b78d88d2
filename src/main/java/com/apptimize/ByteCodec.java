package com.apptimize;

import android.util.Base64;

/**
 * The payloads are binary data stored as Base64 text.
 */
class ByteCodec {
    static byte[] decode(String encoded) {
        // DEFAULT accepts line breaks; malformed input throws IllegalArgumentException rather than
        // returning null.
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
