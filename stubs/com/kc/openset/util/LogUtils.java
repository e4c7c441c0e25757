// Stand-in for com.kc.openset.util.LogUtils of the OSET ad SDK (not to be had): the Android log.
package com.kc.openset.util;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {
    }

    public static void writeD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void writeE(String tag, String message) {
        Log.e(tag, message);
    }
}
