// Stand-in for com.kc.openset.ad.listener.OSETNativeAdLoadListener of the OSET ad SDK (not to be had): the answer to a native (express) load.
package com.kc.openset.ad.listener;

import com.kc.openset.ad._native.OSETNativeAd;

public interface OSETNativeAdLoadListener {
    void onLoadSuccess(OSETNativeAd ad);

    void onLoadFail(String code, String message);
}
