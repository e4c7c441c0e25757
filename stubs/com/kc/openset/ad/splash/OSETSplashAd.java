// Stand-in for com.kc.openset.ad.splash.OSETSplashAd of the OSET ad SDK (not to be had): a loaded splash ad; showing it puts the stand-in's ad view into the container.
package com.kc.openset.ad.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.OSETAd;
import com.kc.openset.ad.listener.OSETSplashListener;

public class OSETSplashAd extends OSETAd {
    OSETSplashAd(String posId, StandInInventory.Entry entry) {
        super(posId, entry);
    }

    public void showAd(Activity activity, ViewGroup container, OSETSplashListener listener) {
        if (failsToShow()) {
            listener.onError(entry.showErrorCode, entry.showErrorMessage);
            return;
        }
        container.addView(makeAdView(activity, "OSET splash " + posId, listener::onClick, listener::onClose));
        listener.onShow();
    }
}
