package com.apptimize;

import java.lang.reflect.Method;

/**
 * The loaded bridge, as MethodHooks calls it.
 */
interface HookRegistry {
    /**
     * BridgeHook answers false here on failure rather than throwing.
     */
    boolean prepare();

    boolean check();

    void addHook(Method method, int argCount, boolean overloadedArgs);
}
