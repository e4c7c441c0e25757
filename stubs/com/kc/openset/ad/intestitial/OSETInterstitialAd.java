// Stand-in for com.kc.openset.ad.intestitial.OSETInterstitialAd of the OSET ad SDK (not to be had): a loaded interstitial; showing it puts the stand-in's ad view over the activity.
package com.kc.openset.ad.intestitial;

import android.app.Activity;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.OSETAd;
import com.kc.openset.ad.listener.OSETInterstitialListener;

public class OSETInterstitialAd extends OSETAd {
    OSETInterstitialAd(String posId, StandInInventory.Entry entry) {
        super(posId, entry);
    }

    public void showAd(Activity activity, OSETInterstitialListener listener) {
        if (failsToShow()) {
            listener.onError(entry.showErrorCode, entry.showErrorMessage);
            return;
        }
        showOver(activity, makeAdView(activity, "OSET interstitial " + posId, listener::onClick, listener::onClose));
        listener.onShow();
    }
}
