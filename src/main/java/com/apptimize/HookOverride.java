package com.apptimize;

import java.lang.reflect.Method;

/**
 * Supplies the return value of a hooked method.
 */
interface HookOverride {
    /**
     * The result replaces retval; if this throws, dispatch falls back to retval.
     */
    Object handle(Method method, Object thiz, Object retval);
}
