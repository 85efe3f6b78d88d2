package com.apptimize;

class Bootstrap {
    /**
     * Primes the dispatch path, so that the classes a hooked call goes through are loaded before
     * the first real hook fires.
     */
    static void init() {
        // Nulls are passed because only loading the classes matters here, not the result.
        MethodHooks.dispatch(null, null, null);
    }
}
