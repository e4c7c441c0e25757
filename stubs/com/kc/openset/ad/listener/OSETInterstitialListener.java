// Stand-in for com.kc.openset.ad.listener.OSETInterstitialListener of the OSET ad SDK (not to be had): the events of a shown interstitial ad.
package com.kc.openset.ad.listener;

public interface OSETInterstitialListener {
    void onShow();

    void onClick();

    void onClose();

    void onError(String code, String message);
}
