/*
 * Sets the shared MethodHooks.hooksReady flag whenever the listened method runs, whatever its
 * arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears the first test hook.
 */
class StringHook extends MethodListener {
    @Override
    public void onInvoke(Method method, Object thiz, Object[] args, Object retval) {
        MethodHooks.hooksReady = true;
    }
}
