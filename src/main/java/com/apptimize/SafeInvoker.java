package com.apptimize;

import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Runs a call so that a failure is logged and the fallback returned, never thrown.
 */
class SafeInvoker {
    static Object invoke(String tag, Object fallback, Callable<Object> call) {
        try {
            return call.call();
        } catch (Throwable throwable) {
            Log.e(tag, ErrorFormatter.format(throwable));
            return fallback;
        }
    }
}
