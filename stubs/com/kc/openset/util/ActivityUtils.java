// Stand-in for com.kc.openset.util.ActivityUtils of the OSET ad SDK (not to be had).
package com.kc.openset.util;

import android.app.Activity;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
