package com.apptimize;

/**
 * Keeps the Diagnostics that the library being loaded reports through.
 */
class Reporter {
    static Diagnostics diagnostics;

    static void prepare(Diagnostics diagnostics) {
        // A later call replaces the previous Diagnostics; only one is kept.
        Reporter.diagnostics = diagnostics;
    }
}
