package com.apptimize;

import android.util.Log;

/**
 * Where the install path reports what went wrong; the callers of tryInstall and initialize create
 * it.
 */
public class Diagnostics {
    private final Logger logger = new Logger();

    Logger getLogger() {
        return logger;
    }

    static class Logger {
        /**
         * Writes one entry from the message and its detail.
         */
        void log(String tag, String message, String detail) {
            // Message and detail share one warning entry, split by a newline.
            Log.w(tag, message + "\n" + detail);
        }
    }
}
