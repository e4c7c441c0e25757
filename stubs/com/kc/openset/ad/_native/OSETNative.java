// Stand-in for com.kc.openset.ad._native.OSETNative of the OSET ad SDK (not to be had): the native (express) loader, answered by the stand-in inventory.
package com.kc.openset.ad._native;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.OSETAdLoader;
import com.kc.openset.ad.listener.OSETNativeAdLoadListener;

public class OSETNative extends OSETAdLoader<OSETNative> {
    private static final OSETNative instance = new OSETNative();

    public static OSETNative getInstance() {
        return instance;
    }

    public void loadAd(OSETNativeAdLoadListener listener) {
        StandInInventory.Entry entry = answer();
        if (entry.loadErrorCode != null) {
            listener.onLoadFail(entry.loadErrorCode, entry.loadErrorMessage);
        } else {
            listener.onLoadSuccess(new OSETNativeAd(posId, entry));
        }
    }
}
