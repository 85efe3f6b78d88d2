/*
 * Sets the shared MethodHooks.secondaryHooksReady flag whenever the listened method runs, whatever
 * its arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears the second test hook.
 */
class CalendarHook extends MethodListener {
    @Override
    public void onInvoke(Method method, Object thiz, Object[] args, Object retval) {
        MethodHooks.secondaryHooksReady = true;
    }
}
