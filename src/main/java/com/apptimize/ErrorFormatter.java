/*
 * Turns a throwable into its full stack-trace text for log entries.
 */
package com.apptimize;

import android.util.Log;

class ErrorFormatter {
    static String format(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
