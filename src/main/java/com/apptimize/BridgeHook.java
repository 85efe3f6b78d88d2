/*
 * Forwards the three HookRegistry calls by reflection to public static methods of the given bridge
 * class. Only a result equal to Boolean.TRUE counts as success, so a null or non-Boolean return
 * reads as false.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the static method of the same name and parameters on the bridge class. A reflection
 * failure is logged and answers false.
 */
class BridgeHook implements HookRegistry {
    private final Class<?> bridgeClass;
    private final Diagnostics diagnostics;

    BridgeHook(Class<?> bridgeClass, Diagnostics diagnostics) {
        this.bridgeClass = bridgeClass;
        this.diagnostics = diagnostics;
    }

    @Override
    public boolean prepare() {
        return invoke("prepare", new Class<?>[0]);
    }

    @Override
    public boolean check() {
        return invoke("check", new Class<?>[0]);
    }

    @Override
    public void addHook(Method method, int argCount, boolean overloadedArgs) {
        invoke("addHook", new Class<?>[] {Method.class, int.class, boolean.class}, method, argCount, overloadedArgs);
    }

    private boolean invoke(String name, Class<?>[] parameterTypes, Object... args) {
        try {
            // getMethod sees only public methods, and invoke with a null receiver needs them
            // static; the int and boolean arguments arrive boxed through the varargs.
            return Boolean.TRUE.equals(bridgeClass.getMethod(name, parameterTypes).invoke(null, args));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Only these three checked exceptions are caught; an unchecked one, such as
            // IllegalArgumentException, propagates to the caller.
            diagnostics.getLogger().log(MethodHooks.LOG_TAG, name, ErrorFormatter.format(e));
            return false;
        }
    }
}
