package com.apptimize;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MethodHooks {
    static boolean hooksReady;
    public static final String LOG_TAG;
    private static final String[] stringTable;
    private static boolean available;
    private static boolean bridgeLoaded;
    private static boolean checked;
    private static final AtomicInteger activeCount;
    private static volatile boolean active;
    private static Map<Method, MethodOverride> methodHandlers;
    private static Class<?> bridgeClass;
    private static HookRegistry bridge;
    private static boolean loadSucceeded;
    private static Map<Object, Method> callbacksByTarget;

    /**
     * Registration and lookup share the class lock, so the map is never read while it is being
     * updated.
     */
    public static synchronized void register(Object target, Method method) {
        callbacksByTarget.put(target, method);
    }

    public static synchronized Method findMethod(Object target) {
        return callbacksByTarget.get(target);
    }

    public static synchronized boolean isAvailable() {
        return available;
    }

    /**
     * This reports bridgeLoaded, which is a different flag from the one isAvailable returns.
     */
    public static boolean isEnabled() {
        return bridgeLoaded;
    }

    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    public static boolean hasActive() {
        try {
            // True whenever at least one activation is counted; the count itself is not changed
            // here.
            return activeCount.get() > 0;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    private static boolean loadNativeLibrary(Context context, Diagnostics diagnostics) {
        try {
            int flags = MethodHook.flags;
            // The outcome of the first attempt is cached
            boolean alreadyChecked = checked;
            // When flags is nonzero the cache is neither consulted nor marked, and the answer
            // comes straight from the capability check without loading anything.
            if (flags == 0) {
                if (alreadyChecked) {
                    return loadSucceeded;
                }
                alreadyChecked = true;
            }
            // Marks the attempt as made before any loading, so a later call with flags zero
            // returns the cached result even if this attempt throws.
            checked = alreadyChecked;
            List list = new ArrayList<>();
            if (flags != 0) {
                return Capabilities.supportsLevelOne();
            }

            // Collect the candidate libraries to try, in order
            if (isApi20OrLater()) {
                bridgeClass = loadBridgeClass(context, stringTable[6]);
                if (bridgeClass == null) {
                    return false;
                }
                bridge = new BridgeHook(bridgeClass, diagnostics);
                // The capability checks are tried in order and the first match decides the
                // candidates, so level one wins over levels two and three.
                if (Capabilities.supportsLevelOne()) {
                    list.add(stringTable[12]);
                } else if (Capabilities.supportsLevelTwo()) {
                    list.add(stringTable[7]);
                    // Level two supplies two candidates, tried in list order until one loads.
                    list.add(stringTable[13]);
                } else if (Capabilities.supportsLevelThree()) {
                    list.add(stringTable[14]);
                } else {
                    diagnostics.getLogger().log(LOG_TAG, stringTable[17], Capabilities.describe());
                    return false;
                }
            } else {
                bridgeClass = loadBridgeClass(context, stringTable[5]);
                if (bridgeClass == null) {
                    return false;
                }
                bridge = new NativeBridge(bridgeClass, diagnostics);
                if (Capabilities.supportsLevelOne()) {
                    list.add(stringTable[16]);
                } else if (Capabilities.supportsLevelThree()) {
                    list.add(stringTable[11]);
                } else {
                    diagnostics.getLogger().log(LOG_TAG, stringTable[8], Capabilities.describe());
                    return false;
                }
            }

            File file = new File(context.getFilesDir().getPath(), stringTable[18]);
            try {
                int i = 0;
                while (i < list.size()) {
                    // Every candidate is written to the same file, which truncates the previous
                    // one, so only one payload exists on disk at a time.
                    OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                    stream.write(ByteCodec.decode((String) list.get(i)));
                    stream.close();
                    Reporter.prepare(diagnostics);
                    try {
                        // The method is looked up on the bridge class and invoked statically with
                        // a null receiver, taking the absolute path of the file just written.
                        bridgeClass.getMethod(stringTable[2], String.class)
                                .invoke(null, file.getAbsolutePath());
                        // Only a successful load sets this, so a failed first attempt is cached as
                        // false for later calls.
                        loadSucceeded = true;
                        return true;
                    } catch (InvocationTargetException e) {
                        // Fall through to the next candidate; the last failure is reported
                        if (i == list.size() - 1) {
                            // Rethrowing on the last candidate sends the failure to the
                            // InvocationTargetException handler below, which logs it and returns
                            // false.
                            throw e;
                        }
                        i++;
                    }
                }
                return false;
            } catch (IOException e) {
                diagnostics.getLogger().log(LOG_TAG, stringTable[15] + e.getClass().getName() + stringTable[10], ErrorFormatter.format(e));
                return false;
            } catch (NoSuchMethodException e) {
                diagnostics.getLogger().log(LOG_TAG, stringTable[4], ErrorFormatter.format(e));
                return false;
            } catch (IllegalAccessException e) {
                diagnostics.getLogger().log(LOG_TAG, stringTable[9], ErrorFormatter.format(e));
                return false;
            } catch (InvocationTargetException e) {
                diagnostics.getLogger().log(LOG_TAG, stringTable[3], ErrorFormatter.format(e));
                return false;
            } finally {
                // The payload file is deleted on every exit path, whether loading succeeded,
                // failed or threw.
                file.delete();
            }
        } catch (Throwable undeclared$) {
            // Any throwable, checked or not, leaves through this single rethrow path.
            throw rethrow$(undeclared$);
        }
    }

}
