package com.apptimize;

/**
 * The bridge below API 20. It also holds the target of the live hook test.
 */
class NativeBridge extends BridgeHook {
    NativeBridge(Class<?> bridgeClass, Diagnostics diagnostics) {
        super(bridgeClass, diagnostics);
    }

    /**
     * Hooked by the test; the hook, not this body, does the work.
     */
    static void a(String value) {
    }

    static void runHookTest(String value) {
        // Goes through a, so the test call reaches the hooked method.
        a(value);
    }
}
