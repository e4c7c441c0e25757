// Stand-in for com.kc.openset.ad.listener.OSETSplashAdLoadListener of the OSET ad SDK (not to be had): the answer to a splash load.
package com.kc.openset.ad.listener;

import com.kc.openset.ad.splash.OSETSplashAd;

public interface OSETSplashAdLoadListener {
    void onLoadSuccess(OSETSplashAd ad);

    void onLoadFail(String code, String message);
}
