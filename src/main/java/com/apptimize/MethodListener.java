package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears the calls of a hooked method.
 */
public abstract class MethodListener {
    /**
     * Shared by all listeners; the test sets 1 to skip adding a native hook.
     */
    static int guard;
    static boolean stopEarly;

    public abstract void onInvoke(Method method, Object thiz, Object[] args, Object retval);
}
