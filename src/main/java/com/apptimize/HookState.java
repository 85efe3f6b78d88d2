/*
 * Holds a single package-wide static int, zero until code assigns it.
 */
package com.apptimize;

class HookState {
    static int count;
}
