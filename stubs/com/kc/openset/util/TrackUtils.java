// Stand-in for com.kc.openset.util.TrackUtils of the OSET ad SDK (not to be had): an exception's stack trace as text.
package com.kc.openset.util;

import android.util.Log;

public final class TrackUtils {
    private TrackUtils() {
    }

    public static String getTrackStr(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
