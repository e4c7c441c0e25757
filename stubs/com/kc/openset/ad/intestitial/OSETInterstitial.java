// Stand-in for com.kc.openset.ad.intestitial.OSETInterstitial of the OSET ad SDK (not to be had): the interstitial loader, answered by the stand-in inventory.
package com.kc.openset.ad.intestitial;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.OSETAdLoader;
import com.kc.openset.ad.listener.OSETInterstitialAdLoadListener;

public class OSETInterstitial extends OSETAdLoader<OSETInterstitial> {
    private static final OSETInterstitial instance = new OSETInterstitial();

    public static OSETInterstitial getInstance() {
        return instance;
    }

    public void loadAd(OSETInterstitialAdLoadListener listener) {
        StandInInventory.Entry entry = answer();
        if (entry.loadErrorCode != null) {
            listener.onLoadFail(entry.loadErrorCode, entry.loadErrorMessage);
        } else {
            listener.onLoadSuccess(new OSETInterstitialAd(posId, entry));
        }
    }
}
