/*
 * Gives the app's private data directory as a File, read from its ApplicationInfo.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;

class AppPaths {
    static File resolve(Context context) {
        return new File(context.getApplicationInfo().dataDir);
    }
}
