/*
 * Each level check scans Build.SUPPORTED_ABIS for an entry starting with a family prefix, so "x86"
 * also matches "x86_64" and "armeabi" matches "armeabi-v7a".
 */
package com.apptimize;

import android.os.Build;

import java.util.Arrays;

/**
 * Which native payload fits the device, read as CPU families from its ABIs.
 */
class Capabilities {
    static boolean supportsLevelOne() {
        return supports("x86");
    }

    static boolean supportsLevelTwo() {
        return supports("arm64-v8a");
    }

    static boolean supportsLevelThree() {
        return supports("armeabi");
    }

    static String describe() {
        return Arrays.toString(Build.SUPPORTED_ABIS);
    }

    /**
     * An empty ABI list makes every level false; the first match returns at once.
     */
    private static boolean supports(String family) {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith(family)) {
                return true;
            }
        }
        return false;
    }
}
