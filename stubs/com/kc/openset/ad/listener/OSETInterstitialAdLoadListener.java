// Stand-in for com.kc.openset.ad.listener.OSETInterstitialAdLoadListener of the OSET ad SDK (not to be had): the answer to an interstitial load.
package com.kc.openset.ad.listener;

import com.kc.openset.ad.intestitial.OSETInterstitialAd;

public interface OSETInterstitialAdLoadListener {
    void onLoadSuccess(OSETInterstitialAd ad);

    void onLoadFail(String code, String message);
}
