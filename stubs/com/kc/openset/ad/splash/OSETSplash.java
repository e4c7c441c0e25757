// Stand-in for com.kc.openset.ad.splash.OSETSplash of the OSET ad SDK (not to be had): the splash loader, answered by the stand-in inventory.
package com.kc.openset.ad.splash;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.OSETAdLoader;
import com.kc.openset.ad.listener.OSETSplashAdLoadListener;

public class OSETSplash extends OSETAdLoader<OSETSplash> {
    private static final OSETSplash instance = new OSETSplash();

    public static OSETSplash getInstance() {
        return instance;
    }

    public void loadAd(OSETSplashAdLoadListener listener) {
        StandInInventory.Entry entry = answer();
        if (entry.loadErrorCode != null) {
            listener.onLoadFail(entry.loadErrorCode, entry.loadErrorMessage);
        } else {
            listener.onLoadSuccess(new OSETSplashAd(posId, entry));
        }
    }
}
